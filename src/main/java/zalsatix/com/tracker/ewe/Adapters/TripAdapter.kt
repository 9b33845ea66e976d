/*
 * Lists trips with their start and end addresses, dates, day names, duration, average speed and
 * distance. Tapping a row opens PathCarHistoryActivity for that trip's history range and device.
 * Rows are drawn only from mTripModel, which this adapter never replaces or filters.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import zalsatix.com.tracker.ewe.Model.Tripdata
import zalsatix.com.tracker.ewe.PathCarHistoryActivity
import zalsatix.com.tracker.ewe.R

/**
 * The context also starts PathCarHistoryActivity with no new-task flag on the intent, so it is
 * expected to be an Activity.
 */
class TripAdapter(private val context: Context ,private var mTripModel: ArrayList<Tripdata>) : RecyclerView.Adapter<TripAdapter.ViewHolder>() {

    val mData= mTripModel

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripAdapter.ViewHolder {

        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_trip_distance, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trip = mTripModel[position]

        holder.AddressFrom.text=trip.addressFrom
        holder.AddressTo.text=trip.addressTo
        // A value of "45" shows as "45 " plus the localized minutes string, while speed and
        // distance use the fixed suffixes "KM/H" and "KM".
        holder.totalTripTimeString.text=trip.totalTripTimeString+" "+context.resources.getString(R.string.minutes)
        holder.averageSpeed.text= trip.averageSpeed.toString()+" KM/H"
        holder.toDate.text=trip.toDate
        holder.tripDistance.text=trip.tripDistance.toString()+" KM"
        holder.fromDate.text=trip.fromDate
        holder.fromDayName.text=trip.fromDayName
        holder.toDayName.text=trip.toDayName

        // Opens the path of this trip on the history map
        holder.linerTrip.setOnClickListener(object : View.OnClickListener{

            // The listener is set again on every bind and captures this bind's trip, so a recycled
            // row opens the trip it currently shows.
            override fun onClick(view: View?) {

                val intent = Intent(context,
                        PathCarHistoryActivity::class.java)


                // These keys must match the ones PathCarHistoryActivity reads; the trip's from and
                // to history IDs and its device ID travel as extras.
                intent.putExtra("FromHistoryID", trip.fromHistoryID)
                intent.putExtra("ToHistoryID", trip.toHistoryID)
                intent.putExtra("DeviceID", trip.deviceID)
                context.startActivity(intent)



            }
        })




    }

    override fun getItemCount(): Int {
        return mTripModel.size
    }

    /**
     * Holds no click logic, since the row listener needs the bound trip and is set in
     * onBindViewHolder instead.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)  {
        val linerTrip: LinearLayout = v.findViewById(R.id.linerTrip)
        val AddressFrom: TextView = v.findViewById(R.id.tv_AddressFrom)
        val AddressTo: TextView = v.findViewById(R.id.tv_addressTo)
        val totalTripTimeString: TextView = v.findViewById(R.id.tv_TotalTripTimeString)
        val averageSpeed: TextView = v.findViewById(R.id.tv_averageSpeed)
        val toDate: TextView = v.findViewById(R.id.tv_ToDate)
        val tripDistance: TextView = v.findViewById(R.id.tv_tripDistance)
        val fromDate: TextView = v.findViewById(R.id.tv_FromDate)
        val fromDayName: TextView = v.findViewById(R.id.tv_fromDayName)
        val toDayName: TextView = v.findViewById(R.id.tv_toDayName)
    }
}
