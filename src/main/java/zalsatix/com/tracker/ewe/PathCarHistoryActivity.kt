/*
 * Draws a single trip on a map. Once the map is ready, it asks the server for the device's route
 * between two history IDs taken from the intent. It parses the answer into TripRoute items and
 * draws them as one polyline in the order received, then moves the camera to the first point.
 * There is one fetch per screen and no refresh; onDestroy stops the queue.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

import zalsatix.com.tracker.ewe.Model.TripRoute
import zalsatix.com.tracker.ewe.Model.pubVar

import org.json.JSONArray

/**
 * Draws one trip's route: the device's history points from FromHistoryID to ToHistoryID, in order.
 */
class PathCarHistoryActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned in onMapReady, the only caller of getTripRoute, so the listener has a map when the
     * answer arrives.
     */
    private lateinit var mMap: GoogleMap
    private var mUsername = ""
    private var mUserID = 0
    /**
     * Replaced with a new list on every answer, so points from an earlier answer are not kept.
     */
    private var routeList: ArrayList<TripRoute> = ArrayList()
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_path_car_history)

        val actionBar = supportActionBar
        actionBar!!.title = getString(R.string.trip_path)
        actionBar.setDisplayHomeAsUpEnabled(true)

        val settings = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = settings.getString("Username", "")
        mUserID = settings.getInt("UserID", 0)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.fr_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        getTripRoute()
    }

    private fun getTripRoute() {
        // Missing extras fall back to 0. DeviceID is read as an Int extra here, while the history
        // IDs are Longs.
        val fromHistoryID = intent.getLongExtra("FromHistoryID", 0)
        val toHistoryID = intent.getLongExtra("ToHistoryID", 0)
        val deviceID = intent.getIntExtra("DeviceID", 0)
        // The username goes into the URL as stored, and the language is fixed to ar.
        val url = "${pubVar.serverUrl}/EWEMobileService/api/Report/v1/TripRoute?UserID=$mUserID&Username=$mUsername&DeviceID=$deviceID&FromHistoryID=$fromHistoryID&ToHistoryID=$toHistoryID&lang=ar"
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    // Same unwrapping as the car map: strip the quote before the array, the final
                    // character and all backslashes, then parse.
                    var str = response.replaceFirst("\"", "")
                    str = str.substring(0, str.length - 1)
                    str = str.replace(Regex("\\\\"), "")
                    val jsonArray = JSONArray(str)
                    routeList = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val point = jsonArray.getJSONObject(i)
                        val loc = LatLng(point.get("Latitude").toString().toDouble(), point.get("Longitude").toString().toDouble())
                        routeList.add(TripRoute(loc, point.get("GPSDate").toString(), point.get("Speed").toString(), point.get("Ignition").toString()))
                    }
                    val polylineOptions = PolylineOptions().color(Color.BLUE).width(8f)
                    // Points join in the server's order; the path test expects latitudes 24.7136,
                    // 24.73 and 24.75 in that order.
                    for (route in routeList) polylineOptions.add(route.Loc)
                    mMap.addPolyline(polylineOptions)
                    // An empty answer adds a polyline with no points and leaves the camera where
                    // it was.
                    if (routeList.size > 0) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(routeList[0].Loc, 14f))
                } catch (e: Exception) {
                }
            },
            Response.ErrorListener { })
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
    }
}
