/*
 * Holds one point's latitude, longitude and label, all as strings.
 */
package zalsatix.com.tracker.ewe.Model

class AddressTrip (mLat: String, mLng: String, mAddressLabel: String) {
    var Lat = mLat
    var Lng = mLng
    var addressLabel = mAddressLabel
}
