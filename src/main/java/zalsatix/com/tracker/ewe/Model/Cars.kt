/*
 * Holds one device's latest position and status, each constructor value copied unchecked into a
 * same-named mutable property.
 */
package zalsatix.com.tracker.ewe.Model

class Cars (mdeviceID: Int, mlatitude: Double, mlongitude: Double, mgpsDate: String, mgpsDateWithSecond: String, mignition: Boolean, misOnLine: Boolean, msatellite: Int, mspeed: Int, mdeviceName: String, mplateNumber: String, mgroupID: Int, mgroupName: String, mlastUpdatesInMinuts: Int, mdriverName: String) {
    var deviceID = mdeviceID
    /**
     * Coordinates are Doubles here, unlike AddressTrip, which keeps them as strings.
     */
    var latitude = mlatitude
    var longitude = mlongitude
    var gpsDate = mgpsDate
    /**
     * Both timestamps stay as strings, so no date parsing or checking happens here.
     */
    var gpsDateWithSecond = mgpsDateWithSecond
    var ignition = mignition
    var isOnLine= misOnLine
    var satellite = msatellite
    var speed = mspeed
    var deviceName = mdeviceName
    var plateNumber = mplateNumber
    var groupID = mgroupID
    var groupName = mgroupName
    /**
     * An Int count of minutes, so no fractional minutes can be kept.
     */
    var lastUpdatesInMinuts = mlastUpdatesInMinuts
    var driverName = mdriverName

}
