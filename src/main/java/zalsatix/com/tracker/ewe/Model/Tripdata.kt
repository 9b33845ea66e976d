package zalsatix.com.tracker.ewe.Model

/**
 * Coordinates arrive as strings, while average speed, trip time and trip distance are doubles.
 */
class Tripdata (mFromDate :String, mFromDayName :String, mToDate : String,mToDayName : String,
                mDistance : String, mFromHistoryID: Long, mToHistoryID: Long,
                mAverageSpeed: Double, mTotalTripTimeString : String,
                mTripTime: Double, mTripDistance: Double,
                mFromLat :String,   mFromLong :String,   mToLat : String, mToLong :String,
                mAddressFrom : String, mAddressTo: String, mdeviceID:Int)
{
    var FromDate : String =""
    var FromDayName : String =""
    var ToDate : String =""
    var ToDayName : String =""
    var Distance : String =""
    /**
     * History IDs are Long, so values past the Int range still fit.
     */
    var FromHistoryID : Long =0
    var ToHistoryID : Long =0
    var AverageSpeed : Double =0.0
    /**
     * Text form of the trip time, kept apart from the numeric TripTime below.
     */
    var TotalTripTimeString : String =""
    var TripTime : Double =0.0
    var TripDistance : Double =0.0
    var FromLat : String = ""
    var FromLong : String =""
    var ToLat : String =""
    var ToLong : String =""
    var AddressFrom : String  =""
    var AddressTo : String  =""
    var deviceID :Int =0


    /**
     * Every field is overwritten here, so the defaults above never last past construction.
     */
    init
    {
        this.FromDate = mFromDate
        this.FromDayName = mFromDayName
        this.ToDate = mToDate
        this.ToDayName = mToDayName
        this.Distance = mDistance
        this.FromHistoryID = mFromHistoryID
        this.ToHistoryID = mToHistoryID
        this.AverageSpeed = mAverageSpeed
        this.TotalTripTimeString = mTotalTripTimeString
        this.TripTime = mTripTime
        this.TripDistance = mTripDistance
        this.FromLat = mFromLat
        this.FromLong = mFromLong
        this.ToLat = mToLat
        this.ToLong = mToLong
        this.AddressFrom = mAddressFrom
        this.AddressTo = mAddressTo
        this.deviceID = mdeviceID
    }

}
