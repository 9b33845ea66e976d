/*
 * Shows Distances records as card rows in a RecyclerView, one row per list item. The rows are read
 * from mDistanceItemModel, which supplies both the row count and the data bound into each row.
 * updateData swaps in a new list and tells the view to redraw. A tap on a row goes through its
 * ViewHolder to the RecyclerViewItemClickListener passed in, along with that row's Distances item.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import zalsatix.com.tracker.ewe.Model.Distances
import zalsatix.com.tracker.ewe.R

class AdapterDistances(private val context: Context, private var mDistanceItemModel : ArrayList<Distances>, internal var recyclerViewItemClickListener: RecyclerViewItemClickListener)
    : RecyclerView.Adapter<AdapterDistances.ViewHolder>() {
    /**
     * Starts as the same list and is reassigned in updateData, but binding, counting and clicks
     * all read mDistanceItemModel.
     */
    var mData = mDistanceItemModel

    override
    fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_card_distance_report, parent, false)
        return ViewHolder(v)
    }

    @SuppressLint("SetTextI18n")
    override
    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mDataItem = mDistanceItemModel[position]
        holder.DayDate.text = mDataItem.dayDate
        holder.DayName.text = mDataItem.dayName
        holder.EnginOnTimeString.text = mDataItem.enginOnTimeString
        // A distance of "12.5" is shown as "12.5", a space, then the km string resource.
        holder.Distance.text = mDataItem.distance + " " +context.getString(R.string.km)
        holder.lblDistance.text = context.getString(R.string.distance)
        holder.lblEnginOnTimeString.text = context.getString(R.string.engin_time)
    }

    /**
     * There is no item-by-item diff, so every visible row rebinds from the new list.
     */
    fun updateData(dataSet: ArrayList<Distances>) {
        mData = dataSet
        mDistanceItemModel = dataSet
        notifyDataSetChanged()
    }

    override
    fun getItemCount(): Int {
        return mDistanceItemModel.size
    }

    /**
     * Called with the Distances item of the row the user tapped.
     */
    interface RecyclerViewItemClickListener {
        fun clickOnItem(distance: Distances)
        }
    inner class ViewHolder (v: View): RecyclerView.ViewHolder(v), View.OnClickListener{
        init {
            v.setOnClickListener(this)
        }
        val DayDate = v.findViewById<TextView>(R.id.tvDayDate)!!
        val DayName = v.findViewById<TextView>(R.id.tvDayName)!!
        val EnginOnTimeString = v.findViewById<TextView>(R.id.tvEnginOnTimeString)!!
        val Distance = v.findViewById<TextView>(R.id.tvDistance)!!
        val lblDistance = v.findViewById<TextView>(R.id.tvLblDistance)!!
        val lblEnginOnTimeString = v.findViewById<TextView>(R.id.tvLblEnginOnTimeString)!!

        override fun onClick(v: View) {
            // A row tapped while the list is changing has no position yet
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // adapterPosition gives the row's current place in mDistanceItemModel, so after
            // updateData the tap maps to an item in the new list.
            recyclerViewItemClickListener.clickOnItem(mDistanceItemModel[adapterPosition])
            }
        }
    }
