/*
 * Lists three report kinds and sends a tap to the matching filter screen. Two parallel lists, one
 * of names and one of icons, feed ReportAdapter. The tap handler picks the target by row position.
 * The trip and distance reports share one filter screen, told apart by an intent extra.
 */
package zalsatix.com.tracker.ewe.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ListView

import zalsatix.com.tracker.ewe.Adapters.ReportAdapter
import zalsatix.com.tracker.ewe.FilterTripsActivity
import zalsatix.com.tracker.ewe.R

class ReportsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)

        val actionBar = supportActionBar
        actionBar!!.title = getString(R.string.reports)
        actionBar.setDisplayHomeAsUpEnabled(true)

        val listReports = findViewById<ListView>(R.id.listReports)

        val _listReportsName = ArrayList<String>()
        _listReportsName.add(resources.getString(R.string.report_trip))
        _listReportsName.add(resources.getString(R.string.report_speed))
        _listReportsName.add(resources.getString(R.string.report_distance))

        // Icons pair with names by index, so both lists must keep the same length and the order
        // the positions below expect.
        val _listReportsImg = ArrayList<Int>()
       _listReportsImg.add(R.mipmap.ic_report_dis)
       _listReportsImg.add(R.mipmap.ic_report_dis)
       _listReportsImg.add(R.mipmap.ic_report_dis)

        listReports.setAdapter(ReportAdapter(this, _listReportsName,_listReportsImg))

        // Positions 0 and 2 open the same FilterTripsActivity and differ only in the "ReportType"
        // extra, "trips" or "distances"; position 1 opens FilterSpeedActivity with no extra.
        listReports.setOnItemClickListener { adapterView, view, position, _id ->
            when(position){
                0 ->{
                    val intent = Intent(this, FilterTripsActivity::class.java)
                    intent.putExtra("ReportType","trips")
                    startActivity(intent)
                }
                1 ->{
                    val intent = Intent(this, FilterSpeedActivity::class.java)
                    startActivity(intent)
                }
                2 ->{
                    val intent = Intent(this, FilterTripsActivity::class.java)
                    intent.putExtra("ReportType","distances")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The action bar's up arrow acts as back, returning to whichever screen opened this one.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true;
    }


}
