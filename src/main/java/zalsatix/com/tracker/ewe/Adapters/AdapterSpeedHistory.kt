package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import zalsatix.com.tracker.ewe.Model.SpeedHistory
import zalsatix.com.tracker.ewe.R

/**
 * Adapter showing one card per SpeedHistory entry; a tap on a row passes that entry to
 * recyclerViewItemClickListener.
 */
class AdapterSpeedHistory(private val context: Context, private var mSpeedItemModel : ArrayList<SpeedHistory>, internal var recyclerViewItemClickListener: RecyclerViewItemClickListener)
    : RecyclerView.Adapter<AdapterSpeedHistory.ViewHolder>() {

    var mData = mSpeedItemModel
    override// pick up the item layout to layout your row of our list
    fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies its layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_card_speed_report, parent, false)
        return ViewHolder(v)
    }
    override// fill the row views with the item at this position
    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val speedItem = mSpeedItemModel[position]
        holder.speed.text=speedItem.speed
        holder.GPSDate.text = speedItem.GPSDate
    }
    fun updateData(dataSet: ArrayList<SpeedHistory>) {
        mData = dataSet
        mSpeedItemModel = dataSet
        notifyDataSetChanged()
    }
    override// return general item count
    fun getItemCount(): Int {
        return mSpeedItemModel.size
    }

    interface RecyclerViewItemClickListener {
        fun clickOnItem(speedHid: SpeedHistory)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            // The whole row is the click target, not a single TextView.
            v.setOnClickListener(this)
        }
        /**
         * The !! makes construction throw if row_card_speed_report lacks tvSpeed or tvGPSDate.
         */
        val speed = v.findViewById<TextView>(R.id.tvSpeed)!!
        val GPSDate = v.findViewById<TextView>(R.id.tvGPSDate)!!

        override fun onClick(v: View) {
            // A row tapped while the list is changing has no position yet
            if (adapterPosition == RecyclerView.NO_POSITION) return
            recyclerViewItemClickListener.clickOnItem(mSpeedItemModel[adapterPosition])
        }
    }
}
