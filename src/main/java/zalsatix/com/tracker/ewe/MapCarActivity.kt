/*
 * Shows one car, picked by the DeviceID extra, as the only marker on a map and keeps it current.
 * onCreate reads the extra and the saved login, then asks for the map. onMapReady stores the map,
 * fetches once and starts a main-looper loop that fetches again every 10 seconds. Each answer is
 * scanned for the matching DeviceID; the map is cleared, one marker is placed and the camera is
 * animated to it. onDestroy removes the loop's callbacks and stops the request queue.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import zalsatix.com.tracker.ewe.Helper.Helper
import zalsatix.com.tracker.ewe.Model.pubVar

import java.net.URLEncoder

import org.json.JSONArray

/**
 * Follows one car, given by the "DeviceID" extra, on the map and refreshes it while open.
 */
class MapCarActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Set only in onMapReady, before the first getCar call. The response listener uses it, so
     * fetching must not start any earlier.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Compared as text with each car's DeviceID. When the extra is absent it stays empty, no car
     * matches and the map stays blank.
     */
    private var mDeviceID = ""
    private var mUsername = ""
    private var mUserID = 0
    private var mLang = ""
    /**
     * Posts to the main looper, so the timed fetches and the map calls in the listener run on the
     * UI thread.
     */
    private var handlerUpdate = Handler(Looper.getMainLooper())
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_car)

        val actionBar = supportActionBar
        actionBar!!.title = getString(R.string.map)
        actionBar.setDisplayHomeAsUpEnabled(true)

        mDeviceID = intent.getStringExtra("DeviceID") ?: ""
        val settings = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = settings.getString("Username", "")
        mUserID = settings.getInt("UserID", 0)
        // A missing key and a stored empty string both end as "ar".
        mLang = settings.getString("My_Lang", "ar")
        if (mLang == "") mLang = "ar"

        val mapFragment = supportFragmentManager.findFragmentById(R.id.fr_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        getCar()
        scheduleUpdates()
    }

    /**
     * The runnable re-posts itself after each fetch, so fetches come every 10000 ms from map ready
     * until onDestroy clears the handler. For example, the first repeat runs at 10 s and the
     * second at 20 s.
     */
    private fun scheduleUpdates() {
        handlerUpdate.postDelayed(object : Runnable {
            override fun run() {
                getCar()
                handlerUpdate.postDelayed(this, 10000)
            }
        }, 10000)
    }

    private fun getCar() {
        val url = "${pubVar.serverUrl}/EWEMobileService/api/car/v1/GetCarsByGroup?UserID=" + mUserID + "&Username=" + URLEncoder.encode(mUsername, "UTF-8") + "&lang=" + mLang
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    // The body is a JSON array sent as a JSON string. Dropping the first quote,
                    // the last character and every backslash turns "[{\"Cars\":[]}]" (outer quotes
                    // included) into [{"Cars":[]}].
                    var stringTempt = response.toString()
                    stringTempt = stringTempt.replaceFirst("\"", "")
                    stringTempt = stringTempt.substring(0, stringTempt.length - 1)
                    stringTempt = stringTempt.replace("\\\\".toRegex(), "")
                    val jsonArray = JSONArray(stringTempt)
                    for (i in 0 until jsonArray.length()) {
                        val carsArray = jsonArray.getJSONObject(i).getJSONArray("Cars")
                        for (j in 0 until carsArray.length()) {
                            val car = carsArray.getJSONObject(j)
                            // Every group is scanned in full, and each car whose DeviceID text
                            // equals the extra redraws the map.
                            if (car.get("DeviceID").toString() == mDeviceID) {
                                val location = LatLng(car.get("Latitude").toString().toDouble(), car.get("Longitude").toString().toDouble())
                                // More than 30 minutes since the last report picks the offline
                                // marker whatever the ignition. Otherwise "true", in any letter
                                // case, gives the on marker.
                                val iconMap = Helper.getIconCarMap(car.get("Ignition").toString().toBoolean(), car.get("LastUpdatesInMinuts").toString().toInt())
                                // Clearing first leaves exactly one marker on the map after each
                                // refresh.
                                mMap.clear()
                                mMap.addMarker(
                                    MarkerOptions()
                                        .position(location)
                                        .title(car.get("PlateNumber").toString())
                                        .snippet(mDeviceID)
                                        .icon(BitmapDescriptorFactory.fromResource(iconMap))
                                )
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            },
            Response.ErrorListener { })
        stringRequest.retryPolicy = DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        handlerUpdate.removeCallbacksAndMessages(null)
        queue.stop()
    }
}
