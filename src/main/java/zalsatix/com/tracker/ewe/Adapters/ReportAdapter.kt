/*
 * Supplies one row per title to an adapter-backed list view. getItem and getItemId both return the
 * position itself, so callers get indices rather than data objects.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import zalsatix.com.tracker.ewe.R

class ReportAdapter(
    private val context: Context, private val listTitle: ArrayList<String>,
    private val imgid: ArrayList<Int>) : BaseAdapter() {


    override fun getCount(): Int {
        return listTitle.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates a fresh row_report_list view on every call, with no parent, and fills only its
        // title text from listTitle.
        convertView = layoutInflater.inflate(R.layout.row_report_list, null)
        val title = convertView!!.findViewById<TextView>(R.id.title)
        title.setText(listTitle[position])
        return convertView
    }
}
