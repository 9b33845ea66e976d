/*
 * Holds one day's date, day name, distance and engine-on time, all as strings.
 */
package zalsatix.com.tracker.ewe.Model

class Distances (DayDate: String, DayName: String, Distance: String, EnginOnTimeString: String) {
    var dayDate = DayDate
    var dayName = DayName
    var distance = Distance
    var enginOnTimeString = EnginOnTimeString

}
