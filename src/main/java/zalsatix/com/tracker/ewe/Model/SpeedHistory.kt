/*
 * Holds one reading of a device's position, speed, temperature and ignition, all as unparsed
 * strings, plus a mutable isExpanded flag.
 */
package zalsatix.com.tracker.ewe.Model

class SpeedHistory(HID: String, DeviceID: String, Latitude: String, Longitude: String, Speed: String,
                   GPSDate: String, Temperature: String, isExpanded : Boolean,  Ignition: String) {

    var HID: String = ""
    var DeviceID: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var speed: String = ""
    var GPSDate: String = ""
    var Temperature: String = ""
    var Ignition: String = ""
    var isExpanded = false


    /**
     * Property initializers run first, so these defaults are always overwritten; Latitude,
     * Longitude and Speed land in lowercase properties.
     */
    init {
        this.HID = HID
        this.DeviceID = DeviceID
        this.latitude = Latitude
        this.longitude = Longitude
        this.speed = Speed
        this.GPSDate = GPSDate
        this.Temperature = Temperature
        this.Ignition = Ignition
        this.isExpanded = isExpanded
    }
}
