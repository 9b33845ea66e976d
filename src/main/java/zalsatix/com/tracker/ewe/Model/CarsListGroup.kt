/*
 * Holds the same fields as Cars plus an Int type, each constructor value copied unchecked into a
 * mutable property.
 */
package zalsatix.com.tracker.ewe.Model

/**
 * Parameters follow Cars in the same order, with mType appended last, so callers building both can
 * share argument lists.
 */
class CarsListGroup (mdeviceID: Int, mlatitude: Double, mlongitude: Double, mgpsDate: String, mgpsDateWithSecond: String, mignition: Boolean, misOnLine: Boolean, msatellite: Int, mspeed: Int, mdeviceName: String, mplateNumber: String, mgroupID: Int, mgroupName: String, mlastUpdatesInMinuts: Int, mdriverName: String, mType: Int) {


    var deviceID = mdeviceID
    var latitude = mlatitude
    var longitude = mlongitude
    var gpsDate = mgpsDate
    var gpsDateWithSecond = mgpsDateWithSecond
    var ignition = mignition
    var isOnLine= misOnLine
    var satellite = msatellite
    var speed = mspeed
    var deviceName = mdeviceName
    var plateNumber = mplateNumber
    var groupID = mgroupID
    var groupName = mgroupName
    var lastUpdatesInMinuts = mlastUpdatesInMinuts
    var driverName = mdriverName
    /**
     * Nothing here limits the range of type.
     */
    var type = mType

}
