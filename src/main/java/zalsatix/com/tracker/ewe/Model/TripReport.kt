/*
 * Wraps a list of TripReport objects, storing the passed list by reference.
 */
package zalsatix.com.tracker.ewe.Model

import java.util.ArrayList

class TripReport(mTripdata: ArrayList<TripReport> ) {

    var tripData : ArrayList<TripReport> = mTripdata

}
