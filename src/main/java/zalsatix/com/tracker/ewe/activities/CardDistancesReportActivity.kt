/*
 * Loads a per-day distance report for one device and shows it as a list. onCreate reads the saved
 * user ID and name, then getListDistance builds a GET URL from them plus the device ID and date
 * range passed in the intent, and puts it on a Volley queue owned by the activity. The response is
 * a JSON array wrapped as an escaped string; it is unwrapped and parsed into Distances rows for
 * AdapterDistances, and any failure hides the spinner and shows a toast.
 */
package zalsatix.com.tracker.ewe.activities

import android.content.Context
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.GoogleMap
import zalsatix.com.tracker.ewe.Adapters.AdapterDistances
import zalsatix.com.tracker.ewe.Model.Distances
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.Model.pubVar
import kotlinx.android.synthetic.main.activity_card_distances_report.*
import org.json.JSONArray

class CardDistancesReportActivity : AppCompatActivity(),
    AdapterDistances.RecyclerViewItemClickListener {

    /**
     * Built only when a response parses, so it stays uninitialized if the request or the parsing
     * fails.
     */
    private lateinit var distanceAdapter: AdapterDistances
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var mUserID :Int= 0
    private var mUsername :String= ""
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }
    private var mMap: GoogleMap? = null

    /**
     * Replaced by a fresh list on each successful response instead of being appended to.
     */
    private var distanceList: ArrayList<Distances> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_distances_report)

        var actionBar: ActionBar = supportActionBar!!
        actionBar.title = this.getString(R.string.report_distance)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The spinner stays visible until the response listener or the error listener hides it.
        crd_loading.visibility = View.VISIBLE

        // Must run before getListDistance, because the URL embeds mUserID and mUsername; missing
        // keys give 0 and an empty name.
        var pref = getSharedPreferences("PREFERENCE_NAME" , Context.MODE_PRIVATE)

        mUsername = pref.getString("Username", "")
        mUserID = pref.getInt("UserID", 0)


        getListDistance()

    }


    private fun getListDistance() {


        // A missing device ID extra falls back to 0.
        var mDeviceID : Int = intent.getIntExtra("mDeviceID", 0)
        var mDateFrom : String = intent.getStringExtra("mDateFrom")
        var mDateTo : String = intent.getStringExtra("mDateTo")


        // Values go into the query string as they are, and lang is fixed to ar.
        val url = "${pubVar.serverUrl}/EweMobile/api/Report/v1/DistanceReport?UserID=$mUserID&Username=$mUsername&lang=ar&DeviceID=$mDeviceID&FromDate=$mDateFrom&ToDate=$mDateTo"

        val stringReq = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    distanceList = ArrayList()
                    // Strip the leading quote and the trailing character, then the escaping backslashes
                    var strResp = response.replaceFirst("\"", "")
                    // For an outer-quoted body "[{\"Distance\":5}]", the three steps give
                    // [{"Distance":5}]. Every backslash is dropped, including any inside values.
                    // An empty body makes this substring end at -1, which throws into the catch
                    // below.
                    strResp = strResp.substring(0, strResp.length - 1)
                    strResp = strResp.replace("\\\\".toRegex(), "")

                    var jsonArray = JSONArray(strResp)


                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // get throws if a key is absent, so one row without DayDate, DayName,
                        // Distance or EnginOnTimeString drops the whole list.
                        val dayDate = jsonObject.get("DayDate").toString()
                        val dayName = jsonObject.get("DayName").toString()
                        val distance = jsonObject.get("Distance").toString()
                        val enginOnTimeString = jsonObject.get("EnginOnTimeString").toString()


                        var dis: Distances = Distances(dayDate,dayName, distance, enginOnTimeString)

                        distanceList.add(dis)

                    }

                    // The layout manager and adapter are set only after every row parses, so a
                    // partial list is never shown.
                    viewManager = LinearLayoutManager(this)
                    recyclerDistance.layoutManager = viewManager
                    distanceAdapter = AdapterDistances(this, distanceList, this)
                    recyclerDistance.adapter = distanceAdapter
                    crd_loading.visibility = View.GONE


                } catch (e: Exception) {
                    // Any exception from unwrapping or parsing ends here with the no-data toast.
                    crd_loading.visibility = View.GONE
                    Toast.makeText(this, "لا توجد بيانات في الوقت الحالي", Toast.LENGTH_LONG).show()
                }

            },
            Response.ErrorListener {
                // Network errors and timeouts end here once Volley's retries are used up.
                crd_loading.visibility = View.GONE
                Toast.makeText(this, "يرجى التأكد من اتصالك بشبكة الانترنت", Toast.LENGTH_LONG).show()
            })


        // Each attempt may wait 90000 ms (90 seconds), with Volley's default retry count and
        // backoff multiplier.
        stringReq.retryPolicy = DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)


        queue.add(stringReq)
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun clickOnItem(dis: Distances) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers once the screen is gone.
        queue.stop()
    }
}
