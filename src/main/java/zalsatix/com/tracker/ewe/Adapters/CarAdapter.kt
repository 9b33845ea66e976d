/*
 * Shows a mixed list of group header rows and car rows in a RecyclerView, picking each row's
 * layout from the item's type field and passing taps on car rows to the OnItemSelected callback.
 * The rows on screen come from mCarList, while mData keeps the list given at construction. The
 * Filter matches plate numbers against mData, and publishResults then makes the result the new
 * mCarList and refreshes. filterList swaps in a list built elsewhere. Each car row plays a
 * fade-scale animation the first time it is bound at a position higher than any bound before.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import zalsatix.com.tracker.ewe.Helper.Helper
import zalsatix.com.tracker.ewe.Model.CarsListGroup
import zalsatix.com.tracker.ewe.Model.OnItemSelected
import zalsatix.com.tracker.ewe.R

class CarAdapter(private val context: Context, internal var mCarList: ArrayList<CarsListGroup>, internal var onItemSelected: OnItemSelected) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * The list the filter searches. It is set once in init to the constructor list, and neither
     * filterList nor publishResults changes it, so a new query scans every original row. For
     * example, after a query leaves 3 rows, the next query still checks the full list.
     */
    var mData: ArrayList<CarsListGroup>
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private var lastPosition = -1

    init {
        this.mData = mCarList
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                // Runs on a worker thread, so it leaves the shown list alone; publishResults swaps it
                val charString = charSequence.toString()
                val filterResults = Filter.FilterResults()
                // An empty query returns the whole source list, which brings back every row,
                // headers included.
                if (charString.isEmpty()) {
                    filterResults.values = mData
                } else {

                    val filteredList = ArrayList<CarsListGroup>()
                    for (row in mData) {
                        // Case-insensitive substring match on the plate number, e.g. query "ab"
                        // keeps plate "XAB12". Header rows stay only if their own plateNumber
                        // matches.
                        if (row.plateNumber.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }

                    }

                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Filter calls this on the main thread, so swapping the shown list and notifying
                // here keeps the RecyclerView in step.
                mCarList = filterResults.values as ArrayList<CarsListGroup>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder builds the holder from this type and onBindViewHolder casts by the
        // same type, so the two must agree.
        val model = mCarList[position]
        return model.type
    }

    // View types: 1 = group header row, 2 = car row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1 or 2 throws, so every item must carry one of these two values.
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_group_name, parent, false)
                return GroupViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_car_list, parent, false)
                return CarViewHolder(view)
            }
            else -> throw NullPointerException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = mCarList[position]
        when (model.type) {
            1 -> {
                val groupHolder = holder as GroupViewHolder
                groupHolder.bindModel(model)
                groupHolder.groupName.text = model.groupName
            }
            2 -> {
                val carHolder = holder as CarViewHolder
                carHolder.bindModel(model)
                carHolder.hvPlateNumber.text = model.plateNumber

                // Helper.getIconCar turns the ignition state and the minutes since the last update
                // into a drawable resource id.
                val image = Helper.getIconCar(model.ignition, model.lastUpdatesInMinuts)
                val drawable = ContextCompat.getDrawable(context, image)
                carHolder.hvImgCar.setImageDrawable(drawable)
                carHolder.hvSpeed.text = model.speed.toString() + " " + context.getString(R.string.kmh)
                carHolder.hvDriverName.text = model.driverName
                carHolder.hvDeviceName.text = model.deviceName
                carHolder.hvLastUpdate.text = model.gpsDateWithSecond
                // Only positions beyond lastPosition animate, so scrolling back up shows rows
                // without replaying the effect.
                setAnimation(carHolder.hvCardViewList, position)

                // A new listener is set on each bind, so a recycled card reports the model it now
                // shows rather than an earlier one.
                carHolder.hvCardViewList.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        onItemSelected.itemSelected(model)
                    }
                })

            }
        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_scale_animation)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun getItemCount(): Int {
        // Counts the list on screen, which may be filtered, not mData.
        return mCarList.size
    }

    /**
     * Replaces only the shown list. mData stays as it is, so a later getFilter query still
     * searches the constructor list.
     */
    fun filterList(filteredCarList: ArrayList<CarsListGroup>) {
        mCarList = filteredCarList
        notifyDataSetChanged()
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        var groupName: TextView


        init {
            groupName = itemView.findViewById(R.id.tv_group_name)
        }

        fun bindModel(model: CarsListGroup) {

            groupName.text = model.groupName
        }
    }

    inner class CarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var hvPlateNumber: TextView
        internal var hvCardViewList: CardView
        internal var hvImgCar: ImageView
        internal var hvSpeed: TextView
        internal var hvDriverName: TextView
        internal var hvDeviceName: TextView
        internal var hvLastUpdate: TextView

        init {

            hvPlateNumber = itemView.findViewById(R.id.tv_plateNumber)
            hvCardViewList = itemView.findViewById(R.id.card_list)
            hvImgCar = itemView.findViewById(R.id.img_car)
            hvSpeed = itemView.findViewById(R.id.tv_speed)
            hvDriverName = itemView.findViewById(R.id.tv_driver_name)
            hvDeviceName = itemView.findViewById(R.id.tv_device_name)
            hvLastUpdate = itemView.findViewById(R.id.tv_last_update)

        }

        fun bindModel(model: CarsListGroup) {

            hvPlateNumber.text = model.plateNumber
        }
    }

}
