/*
 * Describes one route point: map coordinates plus received date, speed and ignition kept as
 * strings.
 */
package zalsatix.com.tracker.ewe.Model

import com.google.android.gms.maps.model.LatLng

class TripRoute (mLoc : LatLng, mReciveDate : String, mSpeed: String, mIgnition: String) {

    var Loc = mLoc
    var ReciveDate  = mReciveDate
    var Speed = mSpeed
    var Ignition = mIgnition
}
