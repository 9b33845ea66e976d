/*
 * Renders the home menu as tiles from HomeModel items, each showing a title and an icon. Tapping a
 * tile opens the screen tied to the item's id. onBindViewHolder fills the views and hands the id
 * to bindItem, which attaches a click listener that maps ids 1 to 6 to activities. Any other id
 * shows a short toast instead.
 */
package zalsatix.com.tracker.ewe.Adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import zalsatix.com.tracker.ewe.AlertsActivity
import zalsatix.com.tracker.ewe.Model.HomeModel
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.activities.CarListActivity
import zalsatix.com.tracker.ewe.activities.ContactUsActivity
import zalsatix.com.tracker.ewe.activities.MapListActivity
import zalsatix.com.tracker.ewe.activities.MoreActivity
import zalsatix.com.tracker.ewe.activities.ReportsActivity

class HomeListAdapter  (private var context: Context, private var data: ArrayList<HomeModel>) : RecyclerView.Adapter<HomeListAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with the adapter's own context rather than the parent's.
        val view = LayoutInflater.from(context).inflate(R.layout.item_home, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val title = data[position].mtitle
        val idIcon = data[position].id
        holder.mtvTitle.text = title
        holder.ivIcon.setImageDrawable(data[position].mIcon)
        // The item's id, not its position, decides which screen the tile opens.
        holder.bindItem(position,idIcon)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView) {
         var mtvTitle: TextView
         var ivIcon: ImageView
        init {
            mtvTitle = itemView.findViewById(R.id.tvTitle)
            ivIcon = itemView.findViewById(R.id.ivIcon)
        }

        fun bindItem(position: Int,idIcon: Int) {
            // The listener is replaced on each bind, so a recycled tile opens the screen for the
            // item it now shows.
            itemView.setOnClickListener {
                // A placeholder that every matched branch replaces; unmatched ids return before it
                // is used.
                var intent= Intent()
                /*
                    cars    1
                    map     2
                    REPORTS 3
                    alerts  4
                    more    5
                    contact 6
                */
                when(idIcon){
                    1->{
                        intent=Intent(context, CarListActivity::class.java)
                    }
                    2->{
                        intent= Intent(context,MapListActivity::class.java)
                    }
                    3->{
                        intent=Intent(context,ReportsActivity::class.java)
                    }
                    4->{
                        intent=Intent(context,AlertsActivity::class.java)
                    }
                    5->{
                        intent=Intent(context,MoreActivity::class.java)
                    }
                    6->{
                        intent=Intent(context,ContactUsActivity::class.java)
                    }
                    else -> {Toast.makeText(context, "لا يوجد خيار القائمة", Toast.LENGTH_SHORT).show()
                        // Leaves the listener right after the toast, so startActivity runs only
                        // for ids 1 through 6.
                        return@setOnClickListener }
                }
                // Launches through the context passed to the adapter.
                context.startActivity(intent)
            }
        }
    }
}
