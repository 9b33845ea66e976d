/*
 * Shows the trips of one device over a date range, each with start and end addresses. onCreate
 * reads the stored user and shows a loading card, then getTripReport fetches the trips, parses
 * them into tripList and binds a TripAdapter to it. Addresses are then looked up one request at a
 * time: getAddressFrom walks tripList by fromIndex, then hands over to getAddressTo, which walks
 * it by toIndex. Each request starts only after the previous one answers or fails, and each writes
 * into tripList and refreshes the adapter. The loading card hides after the last end-address
 * lookup or when the trip request fails, and every request shares one lazily built Volley queue.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import zalsatix.com.tracker.ewe.Adapters.TripAdapter
import zalsatix.com.tracker.ewe.Model.Tripdata
import zalsatix.com.tracker.ewe.Model.pubVar

import org.json.JSONArray
import org.json.JSONObject

class TripsResultActivity : AppCompatActivity() {

    private var mUsername = ""
    private var mUserID: Int = 0
    /**
     * Filled once from the trip response; the address lookups later write into these same objects,
     * and the adapter is given this list itself.
     */
    private var tripList: ArrayList<Tripdata> = ArrayList<Tripdata>()
    private lateinit var tripReportAdapter: TripAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Position of the trip whose start address is being looked up; it is shared across the chained
     * getAddressFrom calls.
     */
    private var fromIndex = 0
    /**
     * Position of the trip whose end address is being looked up; it is advanced by the next block
     * in getAddressTo.
     */
    private var toIndex = 0
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distance_report)

        var ab = supportActionBar
        ab!!.setTitle(getString(R.string.list_trips))
        ab.setDisplayHomeAsUpEnabled(true)

        // The user name and ID were saved elsewhere under this preferences name; missing values
        // fall back to "" and 0 and are still sent in the query.
        val mSettings = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = mSettings.getString("Username", "")
        mUserID = mSettings.getInt("UserID", 0)

        // The loading card stays visible until the whole address chain ends or the trip request
        // fails.
        val loading = findViewById<CardView>(R.id.crd_loading)
        loading.visibility = View.VISIBLE

        getTripReport()

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun getTripReport(): ArrayList<Tripdata> {
        // The device and date range come from the launching intent; a missing device ID becomes 0.
        val deviceID = intent.getIntExtra("mDeviceID", 0)
        val dateFrom = intent.getStringExtra("mDateFrom")
        val dateTo = intent.getStringExtra("mDateTo")
        val url = "${pubVar.serverUrl}/EWEMobileService/api/Report/v1/TripReport?UserID=" + mUserID + "&Username=" + mUsername + "&DeviceID=" + deviceID + "&FromDate=" + dateFrom + "&ToDate=" + dateTo + "&lang=ar"
        // Request a string response from the provided URL.
        val stringRequest = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->


                    try {

                        // For example, a body such as "{\"data\":[…]}" loses its first quote, then
                        // its last character, then every backslash, leaving {"data":[…]} for
                        // JSONObject.
                        var str = response.replaceFirst("\"", "")//to remove double quotes from api like ""[{"}}"
                        str = str.substring(0, str.length - 1)//to remove the last double quotes from api
                        str = str.replace(Regex("\\\\"), "")//to replace the \ between json data
                        val res = JSONObject(str)
                        val jsonArray = res.getJSONArray("data")


                        for (i in 0..jsonArray.length() - 1) {
                            val trip = jsonArray.getJSONObject(i)
                            val fromDate = trip.get("FromDate").toString()
                            val fromDayName = trip.get("FromDayName").toString()
                            val toDate = trip.get("ToDate").toString()
                            val toDayName = trip.get("ToDayName").toString()
                            val distance = trip.get("Distance").toString()
                            val fromHistoryID = trip.get("FromHistoryID").toString().toLong()
                            val toHistoryID = trip.get("ToHistoryID").toString().toLong()
                            val averageSpeed = trip.get("AverageSpeed").toString().toDouble()
                            val totalTripTimeString = trip.get("TotalTripTimeString").toString()
                            val tripTime = trip.get("TripTime").toString().toDouble()
                            val tripDistance = trip.get("TripDistance").toString().toDouble()
                            val fromLat = trip.get("FromLat").toString()
                            val fromLong = trip.get("FromLong").toString()
                            val toLat = trip.get("ToLat").toString()
                            val toLong = trip.get("ToLong").toString()

                            // Both address fields start as "" and are filled in later by
                            // getAddressFrom and getAddressTo.
                            tripList.add(Tripdata(fromDate, fromDayName, toDate, toDayName, distance, fromHistoryID, toHistoryID, averageSpeed, totalTripTimeString, tripTime, tripDistance, fromLat, fromLong, toLat, toLong, "", "", deviceID))

                        }
                        fromIndex = 0 //to force getAddressFrom() start with 0
                        toIndex = 0 //to force getAddressTo() start with 0
                        // Only queues the first lookup; Volley delivers its response on the main
                        // thread later, so tripReportAdapter is assigned below before any address
                        // callback uses it.
                        getAddressFrom()
                        viewManager = LinearLayoutManager(this)

                        findViewById<RecyclerView>(R.id.trip_list_rcv).apply {
                            // use a linear layout manager
                            layoutManager = viewManager
                        }
                        // The adapter holds tripList, so in-place address writes show up once
                        // notifyDataSetChanged is called.
                        tripReportAdapter = TripAdapter(this,tripList)
                        findViewById<RecyclerView>(R.id.trip_list_rcv).adapter = tripReportAdapter

                        // notify the adapter
                        tripReportAdapter.notifyDataSetChanged()
                    }catch (e:Exception ){

                        // Reached on any parse error, and also when the data array is empty,
                        // because getAddressFrom then reads tripList[0] and throws here.
                        val tv_noTrip = findViewById<TextView>(R.id.tv_noTrip)
                        tv_noTrip.visibility = View.VISIBLE

                        val loading = findViewById<CardView>(R.id.crd_loading)
                        loading.visibility = View.GONE



                    }

                },
                Response.ErrorListener { error ->

                    val loading = findViewById<CardView>(R.id.crd_loading)
                    // A network or server error only hides the loading card and does not show the
                    // no-trip text.
                    loading.visibility = View.GONE


                })
        // Allows 20000 ms per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Add the request to the RequestQueue.
        queue.add(stringRequest)


        // The request has only been queued, so the list returned here is still empty; onCreate
        // does not use the return value.
        return tripList

    }

    /**
     * Looks up a place label for the start point of tripList[fromIndex], then hands control to
     * next.
     */
    private fun getAddressFrom() {
        var addressLabel = ""
        val url = "${pubVar.serverUrl}/EWEMobileService/api/getAddress?lat=" + tripList[fromIndex].fromLat + "&lng=" + tripList[fromIndex].fromLong
        // Goes on to the next trip, or to the to-addresses after the last, whether or not this lookup found one
        val next = {
            if (fromIndex < tripList.size - 1) {
                // With three trips, fromIndex runs 0, 1, 2, and after the third lookup
                // getAddressTo starts at 0.
                fromIndex += 1
                getAddressFrom()
            } else {
                toIndex = 0
                getAddressTo()
            }
        }

        val stringRequest = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {

                        var str = response.replaceFirst("\"", "")//to remove double quotes from api like ""[{"}}"
                        str = str.substring(0, str.length - 1)//to remove the last double quotes from api
                        str = str.replace(Regex("\\\\"), "")//to replace the \ between json data
                        val res = JSONArray(str)

                        // If the array holds several entries, the last label wins; an empty array
                        // leaves addressFrom as "".
                        for (i in 0..res.length() - 1) {
                            val address = res.getJSONObject(i)
                            addressLabel = address.get("addressLabel").toString()
                            tripList[fromIndex].addressFrom = addressLabel
                            // Rebinds the whole list for each label received.
                            tripReportAdapter.notifyDataSetChanged()

                        }


                    } catch (e: Exception) {

                    }
                    // Called after the try block, so a body that cannot be parsed still moves the
                    // chain on.
                    next()
                },
                Response.ErrorListener { error ->
                    next()
                })
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Does the same as getAddressFrom for the end point of tripList[toIndex]; it runs only after
     * all start addresses are done.
     */
    private fun getAddressTo() {
        var addressLabel = ""
        val url = "${pubVar.serverUrl}/EWEMobileService/api/getAddress?lat=" + tripList[toIndex].toLat + "&lng=" + tripList[toIndex].toLong
        // Goes on to the next trip, or hides the loading card after the last, whether or not this lookup found one
        val next = {
            toIndex++
            if (toIndex <= tripList.size - 1) {

                // toIndex was already incremented, so this lookup is for the following trip.
                getAddressTo()
            }
            if (toIndex == tripList.size) {
                val loading = findViewById<CardView>(R.id.crd_loading)
                loading.visibility = View.GONE
            }
        }

        val stringRequest = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {

                        var str = response.replaceFirst("\"", "")//to remove double quotes from api like ""[{"}}"
                        str = str.substring(0, str.length - 1)//to remove the last double quotes from api
                        str = str.replace(Regex("\\\\"), "")//to replace the \ between json data
                        val res = JSONArray(str)
                        for (i in 0..res.length() - 1) {
                            val address = res.getJSONObject(i)
                            addressLabel = address.get("addressLabel").toString()
                            // Uses toIndex before next increments it, so the label goes to the
                            // trip whose coordinates were sent.
                            tripList[toIndex].addressTo = addressLabel
                            tripReportAdapter.notifyDataSetChanged()
                        }


                    } catch (e: Exception) {

                    }
                    next()
                },
                Response.ErrorListener { error ->
                    next()
                })
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so lookups still waiting in the chain are not
        // sent after the screen is gone.
        queue.stop()
    }
}
