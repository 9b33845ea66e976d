/*
 * Holds one trip's start and end dates, day names, coordinates and addresses as strings, with
 * numeric history IDs, speed, time and distance; each constructor argument is copied into a
 * matching property in the init block.
 */
package zalsatix.com.tracker.ewe.Model

class Tripdata (mFromDate :String, mFromDayName :String, mToDate : String,mToDayName : String,
                mDistance : String, mFromHistoryID: Long, mToHistoryID: Long,
                mAverageSpeed: Double, mTotalTripTimeString : String,
                mTripTime: Double, mTripDistance: Double,
                mFromLat :String,   mFromLong :String,   mToLat : String, mToLong :String,
                mAddressFrom : String, mAddressTo: String, mdeviceID:Int)
{
    var fromDate : String =""
    var fromDayName : String =""
    var toDate : String =""
    var toDayName : String =""
    /**
     * Text form of the distance; the numeric value lives separately in tripDistance.
     */
    var distance : String =""
    /**
     * History record IDs bounding the trip, kept as Long.
     */
    var fromHistoryID : Long =0
    var toHistoryID : Long =0
    var averageSpeed : Double =0.0
    var totalTripTimeString : String =""
    var tripTime : Double =0.0
    var tripDistance : Double =0.0
    /**
     * Coordinates are stored as strings and need parsing before numeric use.
     */
    var fromLat : String = ""
    var fromLong : String =""
    var toLat : String =""
    var toLong : String =""
    var addressFrom : String  =""
    var addressTo : String  =""
    var deviceID :Int =0


    /**
     * Runs after the property initializers, so every default above is replaced by its argument.
     */
    init
    {
        this.fromDate = mFromDate
        this.fromDayName = mFromDayName
        this.toDate = mToDate
        this.toDayName = mToDayName
        this.distance = mDistance
        this.fromHistoryID = mFromHistoryID
        this.toHistoryID = mToHistoryID
        this.averageSpeed = mAverageSpeed
        this.totalTripTimeString = mTotalTripTimeString
        this.tripTime = mTripTime
        this.tripDistance = mTripDistance
        this.fromLat = mFromLat
        this.fromLong = mFromLong
        this.toLat = mToLat
        this.toLong = mToLong
        this.addressFrom = mAddressFrom
        this.addressTo = mAddressTo
        this.deviceID = mdeviceID
    }

}
