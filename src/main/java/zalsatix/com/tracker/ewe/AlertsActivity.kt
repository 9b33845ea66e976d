/*
 * Loads the signed-in user's vehicles and then their alerts from the tracking server, and shows
 * recent alerts in a searchable list. onCreate starts getCars, and only its success handler calls
 * getAlerts, so each alert can be joined to a plate, device and driver name by DeviceID. getAlerts
 * keeps alerts newer than a cutoff, sorts them and builds the AlertsAdapter, which filter then
 * narrows from the search box. Both requests share one lazily created Volley queue that is stopped
 * in onDestroy. The user ID and username are read from the "PREFERENCE_NAME" shared preferences.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import zalsatix.com.tracker.ewe.Model.AlertList
import zalsatix.com.tracker.ewe.Model.Cars
import zalsatix.com.tracker.ewe.Model.GroupCars
import zalsatix.com.tracker.ewe.Model.pubVar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_alerts.*

import org.json.JSONArray

class AlertsActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Holds every alert kept by the last load. filter always searches this full list, not the
     * adapter's current one, so clearing the search brings all alerts back.
     */
    private var mAlertList = ArrayList<AlertList>()
    private val GroupList = ArrayList<GroupCars>()
    /**
     * Filled by getCars with the cars of every group in turn, and read by getAlerts to look up
     * each alert's device details.
     */
    private var CarList = ArrayList<Cars>()
    private lateinit var alertAdapter: AlertsAdapter
    /**
     * Reread from preferences before each request. A missing ID defaults to 0 and a missing
     * username to an empty string.
     */
    private var mUserID = 0
    private var mUsername = ""
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts)
        // Cars must load first, because getAlerts reads CarList and is started from getCars'
        // success handler.
        getCars()

        // Every keystroke refilters the list. Returning false leaves the SearchView's own handling
        // in place.
        et_search_input.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filter(newText)
                return false
            }
        })
        ivBack.setOnClickListener { finish() }
    }

    /**
     * Shows the loading card, fetches the user's alerts as a JSON array and, on success, replaces
     * the RecyclerView's adapter with one over mAlertList.
     */
    private fun getAlerts() {
        val crdLoading = findViewById<CardView>(R.id.crd_loading)
        crdLoading.visibility = View.VISIBLE
        // Only alerts newer than this date (about eight days ago) are shown; the dates are compared as times
        val dateFormat = SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale("en","US"))
        // The cutoff is taken once per call, so every alert in one response is compared against
        // the same instant.
        val oldestAlertDate = Date(System.currentTimeMillis() - 700000000)
        val userDetails = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = userDetails.getString("Username", "")
        mUserID = userDetails.getInt("UserID", 0)
        val url =
            "${pubVar.serverUrl}/EWEMobileService/api/user/v1/Alert?password=" + pubVar.alertPassword + "&userId=" + mUserID+"&username="+mUsername
        //  Request a string response from the provided URL.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                try {
                    val alertsArray = JSONArray(response)

                    for (i in 0 until alertsArray.length()) {
                        var carNo = ""
                        var carName = ""
                        var driverName = ""
                        val alertObject = alertsArray.getJSONObject(i)
                        val message = alertObject.get("AlertMessageAR").toString()
                        val alertDate = alertObject.get("AlertDate").toString()
                        val alertId = alertObject.get("AlertID").toString()
                        val deviceId =
                            Integer.parseInt(alertObject.get("DeviceID").toString())
                        val messageEN: String =
                            alertObject.get("AlertMessageEN").toString()
                        // This is a linear scan with no break, so if two cars share a DeviceID the
                        // last one wins. If nothing matches, the three names stay empty strings.
                        for (temp in 0 until CarList.size) {
                            if (deviceId == CarList[temp].deviceID) {
                                carNo = CarList[temp].plateNumber
                                carName = CarList[temp].deviceName
                                driverName = CarList[temp].driverName
                            }

                        }
                        // An alert stamped exactly at the cutoff matches neither branch and is
                        // dropped. A date that does not fit the pattern throws, which abandons the
                        // rest of the response in the catch below.
                        if (dateFormat.parse(alertDate).compareTo(oldestAlertDate) > 0)
                        {
                            Log.i("app","AlertDate big then currentDate")
                            var tempAlert = AlertList(
                                alertDate,
                                alertId,
                                message,
                                messageEN,
                                deviceId,
                                carNo,
                                carName,
                                driverName
                            )

                            mAlertList.add(tempAlert)
                        }
                        else if (dateFormat.parse(alertDate).compareTo(oldestAlertDate) <0)
                        {
                            Log.i("app","AlertDate is small then currentDate")
                        }



                    }

                    crdLoading.visibility = View.GONE
                    // Sorts alerts by ID as numbers, newest first. For example, IDs "9" and "10"
                    // give 10, 9, where a string sort would give 9, 10. IDs that are not numbers
                    // map to null and end up last.
                    if (mAlertList.size > 1)
                        mAlertList.sortByDescending { it.alertID.toLongOrNull() }
                    // A fresh layout manager and adapter are created on every successful load.
                    viewManager = LinearLayoutManager(this)
                    alert_list_rcv.layoutManager = viewManager
                    alertAdapter =
                        AlertsAdapter(this, mAlertList)
                    alert_list_rcv.adapter = alertAdapter

                } catch (e: Exception) {
                    crdLoading.visibility = View.GONE
                    Toast.makeText(this@AlertsActivity, "لا توجد بيانات في الوقت الحالي", Toast.LENGTH_LONG).show()
                }
            },

            object : Response.ErrorListener {
                // Network or HTTP failure. The loader is hidden so the screen does not stay in the
                // loading state.
                override fun onErrorResponse(error: VolleyError) {
                    crdLoading.visibility = View.GONE
                    Toast.makeText(
                        this@AlertsActivity,
                        "يرجى التأكد من اتصالك بشبكة الانترنت",
                        Toast.LENGTH_LONG
                    ).show()

                }
            })

        // Add the request to the RequestQueue.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            90000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // The request is queued with the 90-second per-attempt timeout set above, plus Volley's
        // default retry count and backoff multiplier.
        queue.add(stringRequest)

    }

    /**
     * Does a case-insensitive substring match against the Arabic message, plate number, driver
     * name and device name; the English message is not searched. Empty text hands the full list
     * back to the adapter.
     */
    fun filter(text: String) {
        // The adapter exists only after the alerts have loaded
        if (!::alertAdapter.isInitialized) return
        if (text.length > 0) {
            var filteredNames = ArrayList<AlertList>()
            for (item in mAlertList) {

                if (item.alertMessageAR!!.toLowerCase().contains(text.toLowerCase()) || item.plateNumber!!.toLowerCase().contains(text.toLowerCase())
                    || item.driverName!!.toLowerCase().contains(text.toLowerCase()) || item.deviceName!!.toLowerCase().contains(text.toLowerCase())
                )
                    filteredNames.add(item)
            }
            alertAdapter.filterList(filteredNames)
        } else alertAdapter.filterList(mAlertList)
    }

    /**
     * Fetches the user's cars grouped by group, in Arabic, and flattens every car into CarList
     * before starting the alert request.
     */
    private fun getCars() {
        val userDetails = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = userDetails.getString("Username", "")
        mUserID = userDetails.getInt("UserID", 0)
        val url =
            "${pubVar.serverUrl}/EWEMobileService/api/car/v1/GetCarsByGroup?" + "UserID" + "=" + mUserID+ "&" + "Username" + "=" + mUsername + "&lang=ar"
        //  Request a string response from the provided URL.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->


                try {

                    // The response is a quoted, escaped JSON string: strip the quotes and backslashes
                    var json: String = response.replaceFirst("\"", "").removeRange(
                        response.replaceFirst("\"", "").length - 1,
                        response.replaceFirst("\"", "").length
                    )
                    // For example, a raw body "[{\"GroupName\":\"A\"}]" loses its outer quotes and
                    // then its backslashes, leaving [{"GroupName":"A"}] for JSONArray to parse.
                    json = json.replace("\\", "")


                    val groupsArray = JSONArray(json)
                    var group: GroupCars

                    // Each group carries its own Cars array. Every car from every group is
                    // appended to the single CarList.
                    for (i in 0 until groupsArray.length()) {

                        var groupObject = groupsArray.getJSONObject(i)


                        var groupName = groupObject.get("GroupName").toString()
                        var carsArray = groupObject.getJSONArray("Cars")

                        for (j in 0 until carsArray.length()) {
                            var devicesObject = carsArray.getJSONObject(j)

                            // Each field is read as text and then converted. A non-numeric value
                            // throws NumberFormatException, which is caught below. parseBoolean
                            // returns true only for "true", ignoring case.
                            var dID: Int = Integer.parseInt(devicesObject.get("DeviceID").toString())
                            var dLat: Double =
                                java.lang.Double.parseDouble(devicesObject.get("Latitude").toString())
                            var dLon: Double =
                                java.lang.Double.parseDouble(devicesObject.get("Longitude").toString())
                            var dGPSDate: String = devicesObject.get("GPSDate").toString()
                            var dGPSDateWithSecond: String =
                                devicesObject.get("GPSDateWithSecond").toString()
                            var dIgnition: Boolean =
                                java.lang.Boolean.parseBoolean(devicesObject.get("Ignition").toString())
                            var dIsOnLine: Boolean =
                                java.lang.Boolean.parseBoolean(devicesObject.get("IsOnLine").toString())
                            var dSatellite: Int =
                                Integer.parseInt(devicesObject.get("Satellite").toString())
                            var dSpeed: Int = Integer.parseInt(devicesObject.get("Speed").toString())
                            var dDeviceName: String = devicesObject.get("DeviceName").toString()
                            var dPlateNumber: String = devicesObject.get("PlateNumber").toString()
                            var dGroupID: Int = Integer.parseInt(devicesObject.get("GroupID").toString())
                            var dGroupName: String = devicesObject.get("GroupName").toString()
                            var dLastUpdatesInMinuts: Int =
                                Integer.parseInt(devicesObject.get("LastUpdatesInMinuts").toString())
                            var dDriverName: String = devicesObject.get("DriverName").toString()



                            var car = Cars(
                                dID,
                                dLat,
                                dLon,
                                dGPSDate,
                                dGPSDateWithSecond,
                                dIgnition,
                                dIsOnLine,
                                dSatellite,
                                dSpeed,
                                dDeviceName,
                                dPlateNumber,
                                dGroupID,
                                dGroupName,
                                dLastUpdatesInMinuts,
                                dDriverName
                            )
                            CarList.add(car)
                        }
                        group = GroupCars(groupName, CarList)
                        GroupList.add(group)

                    }

                    // getAlerts runs only after all groups have parsed. If parsing fails, the
                    // alerts are never requested.
                    getAlerts()
                } catch (e: Exception) {
                    // getCars never shows the loading card, so there is none to hide here.
                    Toast.makeText(
                        this@AlertsActivity,
                        "لا توجد بيانات في الوقت الحالي",
                        Toast.LENGTH_LONG
                    ).show()
                }

            },

            object : Response.ErrorListener {
                // A request failure stops the chain, so getAlerts is never called and the list
                // stays empty.
                override fun onErrorResponse(error: VolleyError) {
                    Toast.makeText(
                        this@AlertsActivity,
                        "نعتذر منكم .. هناك تحديد جديد في السرفر",
                        Toast.LENGTH_LONG
                    ).show()

                }
            })


        // Add the request to the RequestQueue.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            90000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Uses the same 90-second timeout and default retry settings as the alert request.
        queue.add(stringRequest)

    }

    /**
     * Stopping the queue halts its dispatcher threads, so no further queued requests are processed
     * once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
    }
}
