/*
 * Shows alert rows in a RecyclerView and lets a search string narrow them by alert message. The
 * adapter keeps two list references: mData, the list given at construction and the source for
 * every filter pass, and mAlertItemModel, the list currently bound and counted. Results from
 * getFilter and calls to filterList both replace mAlertItemModel and refresh the whole view. mData
 * is never reassigned, so an empty query brings back the full original list.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import zalsatix.com.tracker.ewe.Model.AlertList

class AlertsAdapter(private val context: Context, private var mAlertItemModel: ArrayList<AlertList>) : RecyclerView.Adapter<AlertsAdapter.ViewHolder>(), Filterable {
    /**
     * This is the same list object the adapter was built with, and filtering always starts from it
     * even after mAlertItemModel has been swapped.
     */
    val mData = mAlertItemModel
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val alertMessageAR: TextView = v.findViewById(R.id.tv_AlertMessageAR)
        val plateNumber: TextView = v.findViewById(R.id.tv_PlateNumber)
        val alertDate: TextView = v.findViewById(R.id.tv_AlertDate)
        val drivername: TextView = v.findViewById(R.id.tv_DriverName)
        val devicename: TextView = v.findViewById(R.id.tv_DeviceName)

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Runs on a worker thread, so it leaves the shown list alone; publishResults swaps it
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                if (charString.isEmpty()) {
                    filterResults.values = mData
                } else {
                    val filteredList = java.util.ArrayList<AlertList>()
                    for (row in mData) {
                        // The match is a case-insensitive substring test on the message only, so
                        // the query Speed matches Overspeed alert because both become lowercase.
                        // Each row needs a non-null alertMessageAR here.
                        if (row.alertMessageAR!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {

                // This runs on the main thread. The cast holds because both branches of
                // performFiltering store an ArrayList of AlertList.
                mAlertItemModel = filterResults.values as java.util.ArrayList<AlertList>
                notifyDataSetChanged()
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_alerts, parent, false)

        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val model= mAlertItemModel[position]
        holder.alertMessageAR.text=model.alertMessageAR
        holder.plateNumber.text= model.plateNumber
        holder.alertDate.text= model.alertDate
        holder.devicename.text= model.deviceName
        holder.drivername.text= model.driverName
    }

    override fun getItemCount(): Int {
        return mAlertItemModel.size
    }

    /**
     * Lets the caller supply an already filtered list without going through getFilter. A later
     * filter pass still searches mData, not this list.
     */
    fun filterList(filteredAlertList: java.util.ArrayList<AlertList>) {
        this.mAlertItemModel = filteredAlertList
        notifyDataSetChanged()
    }

}
