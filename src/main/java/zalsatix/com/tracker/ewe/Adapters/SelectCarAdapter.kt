/*
 * Shows cars in a RecyclerView and lets the user filter them by plate number. Each row's icon is
 * picked from the car's ignition state and its minutes since the last update. Two list references
 * are kept: mData is the source the filter searches, and mCarItemModel is the list that rows are
 * drawn from and that clicks read. Filtering builds a new list off the main thread, and
 * publishResults installs it as mCarItemModel. filterList installs a list directly, and tapping a
 * row passes that car's device ID and plate number to the listener.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import zalsatix.com.tracker.ewe.Helper.Helper
import zalsatix.com.tracker.ewe.Model.Cars
import zalsatix.com.tracker.ewe.R

class SelectCarAdapter(private val context: Context , private var mCarItemModel: ArrayList<Cars>, internal var recyclerViewItemClickListener: RecyclerViewItemClickListener) : RecyclerView.Adapter<SelectCarAdapter.ViewHolder>(),Filterable {

    /**
     * Starts as the same list object as mCarItemModel, but it only feeds the filter, while rows
     * are drawn from mCarItemModel.
     */
    var mData= mCarItemModel

    /**
     * Replaces only the filter's source, so the rows shown change once a later filter result or
     * filterList sets mCarItemModel.
     */
    fun updateData(viewModels:ArrayList<Cars>){
        mData=viewModels
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // An empty query shows the full list; otherwise keeps cars whose plate number contains it, ignoring case
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {

                // Runs on a worker thread, so it leaves the shown list alone; publishResults swaps it
                val charString = constraint.toString()
                val filterResults = Filter.FilterResults()

                if (charString.isEmpty()) {

                    // Hands back the source itself, so once it is shown any later change to mData
                    // shows up in the rows too.
                    filterResults.values = mData
                } else {

                    // For the query "ab", both "AB-123" and "xab9" match because both sides are
                    // lowercased, and matches keep their source order.
                    val filteredList = ArrayList<Cars>()
                    for (row in mData) {

                        if (row.plateNumber.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row)
                        }
                    }

                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // Runs on the main thread, and the cast holds because both branches of
                // performFiltering store an ArrayList<Cars>.
                mCarItemModel = results.values as ArrayList<Cars>
                notifyDataSetChanged()
            }
        }
    }


    interface RecyclerViewItemClickListener {
        fun clickOnItem(deviceID: Int,plateNumber:String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectCarAdapter.ViewHolder {

        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_select_car, parent, false)
        return ViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val car = mCarItemModel[position]


        // The helper gives back a drawable resource ID, which getDrawable turns into the row
        // image.
        val carIcon = Helper.getIconCar(car.ignition,car.lastUpdatesInMinuts)
        val carDrawable= ContextCompat.getDrawable(context, carIcon)
        holder.imgCar.setImageDrawable(carDrawable)

        holder.plateNumber.text =car.plateNumber
        // A speed of 60 shows as "60 " followed by the localized km/h string.
        holder.speed.text = car.speed.toString()+" "+context.getString(R.string.kmh)
        holder.driverName.text = car.driverName
        holder.deviceName.text = car.deviceName
        holder.lastUpdate.text = car.gpsDateWithSecond

    }

    override fun getItemCount(): Int {

        // Counts the shown list rather than mData, so the count matches the positions that
        // onBindViewHolder and onClick index into.
        return mCarItemModel.size
    }

    /**
     * Sets the shown rows directly, without the Filter; mData is left unchanged, so a later filter
     * still searches the earlier source.
     */
    fun filterList(filteredCarList : ArrayList<Cars>){


        mCarItemModel=filteredCarList

        notifyDataSetChanged()
    }


    /**
     * Inner, so a click reads the adapter's current mCarItemModel and listener at the moment of
     * the tap.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v),View.OnClickListener {

        val cardViewList: CardView = v.findViewById(R.id.card_list)
        val imgCar: ImageView = v.findViewById(R.id.img_car)
        val plateNumber: TextView = v.findViewById(R.id.tv_plateNumber)
        val speed: TextView = v.findViewById(R.id.tv_speed)
        val driverName: TextView = v.findViewById(R.id.tv_driver_name)
        val deviceName: TextView = v.findViewById(R.id.tv_device_name)
        val lastUpdate: TextView = v.findViewById(R.id.tv_last_update)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // A row tapped while the list is changing has no position yet
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // Looks up the car in mCarItemModel when the tap happens, so a filtered list reports
            // the car shown at that position.
            recyclerViewItemClickListener.clickOnItem(mCarItemModel[adapterPosition].deviceID , mCarItemModel[adapterPosition].plateNumber)
        }

    }

}
