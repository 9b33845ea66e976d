/*
 * Holds one alert record: its date, ID, message in AR and EN forms, and the device ID, plate,
 * device name and driver it concerns.
 */
package zalsatix.com.tracker.ewe.Model

class AlertList (mAlertDate: String, mAlertID: String, mAlertMessageAR: String, mAlertMessageEN: String, mDeviceID: Int, mPlateNumber: String, mDeviceName: String, mDriverName: String) {

    var alertDate = mAlertDate
    var alertID = mAlertID
    var alertMessageAR = mAlertMessageAR
    var alertMessageEN = mAlertMessageEN
    var deviceID = mDeviceID
    var plateNumber = mPlateNumber
    var deviceName = mDeviceName
    var driverName = mDriverName
}
