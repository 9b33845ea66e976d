/*
 * Shows the main menu as a three-column grid of six icon-and-label tiles. fillGrid builds the
 * HomeModel list first. onCreate then hands that list to HomeListAdapter and attaches the adapter
 * and a GridLayoutManager to rvHome, which comes from the synthetic activity_home import.
 */
package zalsatix.com.tracker.ewe.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import zalsatix.com.tracker.ewe.Adapters.HomeListAdapter
import zalsatix.com.tracker.ewe.Model.HomeModel
import zalsatix.com.tracker.ewe.R
import kotlinx.android.synthetic.main.activity_home.*
import java.util.ArrayList

class HomeActivity : AppCompatActivity() {
    private lateinit var layoutManager: RecyclerView.LayoutManager

    private lateinit var adapter: HomeListAdapter

    /**
     * Each activity instance has its own list and fills it once in onCreate, so a recreated
     * activity starts empty and gets no duplicate tiles.
     */
    private val listItem = ArrayList<HomeModel>()

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // This must run before the adapter is built so the adapter receives all six items; nothing
        // notifies it of later changes.
        fillGrid()

        adapter = HomeListAdapter(this,listItem)
        // Three spans with six items give two full rows.
        layoutManager = GridLayoutManager(this,3)
        rvHome.adapter = adapter
        rvHome.layoutManager = layoutManager
    }

    /**
     * Appends the tiles in display order, each with a drawable, a label string and a number from 1
     * to 6 that follows the same order.
     */
    private fun fillGrid() {
        val car = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.listcar),
            getString(R.string.car_list),
            1
        )
        listItem.add(car)
        val map = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.mapcars),
            getString(R.string.map),
            2
        )
        listItem.add(map)
        val reports = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.reports),
            getString(R.string.reports),
            3
        )
        listItem.add(reports)
        val alert = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.alert),
            getString(R.string.list_alert),
            4
        )
        listItem.add(alert)
        val account = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.users),
            getString(R.string.my_account),
            5
        )
        listItem.add(account)
        val home = HomeModel(
            ContextCompat.getDrawable(this, R.drawable.contact),
            getString(R.string.contact_us),
            6
        )
        listItem.add(home)
    }
}
