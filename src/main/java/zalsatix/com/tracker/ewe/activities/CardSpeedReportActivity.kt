/*
 * Loads a speed report for one device over a date range, filtered by a starting speed sent to the
 * server. It shows the readings as a list and shows the position of a tapped reading on a map.
 * onCreate hides the map fragment, requests the map asynchronously and starts the request, so the
 * list and the map arrive independently. getListSpeed unwraps the escaped JSON string response
 * into SpeedHistory rows for AdapterSpeedHistory. onMapReady places a car marker at a fixed
 * starting point, and clickOnItem reveals the map and moves that marker and the camera to the
 * tapped row's coordinates.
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
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import zalsatix.com.tracker.ewe.Adapters.AdapterSpeedHistory
import zalsatix.com.tracker.ewe.Model.SpeedHistory
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.Model.pubVar
import kotlinx.android.synthetic.main.activity_card_speed_report.*
import org.json.JSONArray

class CardSpeedReportActivity : AppCompatActivity(), OnMapReadyCallback, AdapterSpeedHistory.RecyclerViewItemClickListener {

    private lateinit var speedAdapter: AdapterSpeedHistory
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Set in onMapReady; read only in clickOnItem after its marker check, and the marker is
     * assigned after this in the same call.
     */
    private lateinit var mMap: GoogleMap
    private var mUserID :Int= 0
    private var mUsername :String= ""
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }
    /**
     * Created in onMapReady; clickOnItem checks isInitialized on it to tell whether the map is
     * ready.
     */
    private lateinit var carMarker: Marker
    private var mapFragment: SupportMapFragment? = null

    private var speedList: ArrayList<SpeedHistory> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_speed_report)

        var actionBar: ActionBar = supportActionBar!!
        actionBar.title = this.getString(R.string.report_speed)
        actionBar.setDisplayHomeAsUpEnabled(true)

        crd_loading.visibility = View.VISIBLE

        // The cast and the later view!! rely on the fr_map fragment being inflated by
        // setContentView just above.
        mapFragment = supportFragmentManager.findFragmentById(R.id.fr_map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
        // Hidden until the first row is tapped, so the screen opens as a list only.
        mapFragment!!.view!!.visibility = View.GONE

        // Read before getListSpeed, because the URL embeds the user ID and name; the defaults are
        // 0 and an empty string.
        var pref = getSharedPreferences("PREFERENCE_NAME" , Context.MODE_PRIVATE)

        mUsername = pref.getString("Username", "")
        mUserID = pref.getInt("UserID", 0)


        getListSpeed()

    }


    private fun getListSpeed() {


        var mDeviceID : Int = intent.getIntExtra("mDeviceID", 0)
        var mDateFrom : String = intent.getStringExtra("mDateFrom")
        var mDateTo : String = intent.getStringExtra("mDateTo")
        // Speed filter sent to the server; it defaults to 0 when the extra is absent.
        var mFromSpeed : Int = intent.getIntExtra("mFromSpeed", 0)


        val url = "${pubVar.serverUrl}/EweMobile/api/Report/v1/SpeedReport?UserID=$mUserID&Username=$mUsername&lang=ar&DeviceID=$mDeviceID&FromSpeed=$mFromSpeed&FromDate=$mDateFrom&ToDate=$mDateTo"

        val stringReq = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    speedList = ArrayList()
                    // Strip the leading quote and the trailing character, then the escaping backslashes
                    var strResp = response.replaceFirst("\"", "")
                    // This is the same unwrapping as the distance report. An outer-quoted body
                    // "[{\"Speed\":80}]" becomes [{"Speed":80}], and an empty body throws here
                    // into the catch.
                    strResp = strResp.substring(0, strResp.length - 1)
                    strResp = strResp.replace("\\\\".toRegex(), "")

                    var jsonArray = JSONArray(strResp)


                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        // All eight keys must be present, or get throws and the whole list is
                        // dropped.
                        val hID = jsonObject.get("HID").toString()
                        val deviceID = jsonObject.get("DeviceID").toString()
                        val lat = jsonObject.get("Latitude").toString()
                        val lng = jsonObject.get("Longitude").toString()
                        // The unit is appended for display: 80 becomes 80, a space and the km
                        // string. The speed field is therefore no longer a plain number.
                        val speed = jsonObject.get("Speed").toString() + " " + resources.getString(R.string.km)
                        val gPSDate = jsonObject.get("GPSDate").toString()
                        val temperature = jsonObject.get("Temperature").toString()
                        val ignition = jsonObject.get("Ignition").toString()


                        var speedHistory: SpeedHistory = SpeedHistory(hID, deviceID, lat, lng, speed, gPSDate, temperature, false, ignition)

                        speedList.add(speedHistory)

                    }

                    // The adapter gets this activity as its click listener, so taps on rows reach
                    // clickOnItem.
                    viewManager = LinearLayoutManager(this)
                    recyclerSpeedHIS.layoutManager = viewManager
                    speedAdapter = AdapterSpeedHistory(this, speedList, this)
                    recyclerSpeedHIS.adapter = speedAdapter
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

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        // Fixed starting point that is used until a row is tapped.
        val mLat: Double = 24.740415
        val mLng: Double = 46.645615

        // Add a marker location in map and move the camera
        val mLatLng = LatLng(mLat, mLng)
        // carMarker is assigned after mMap, so when clickOnItem finds the marker initialized, mMap
        // is set too.
        carMarker = mMap.addMarker(MarkerOptions().position(mLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_spped)))
        // Zoom 17 is also used on each tap, so the map scale does not change between readings.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 17F))

    }

    override fun clickOnItem(speedHid: SpeedHistory) {
        // The record can be shown only once the map has loaded
        if (!::carMarker.isInitialized) return

        mapFragment!!.view!!.visibility = View.VISIBLE
        val mLat: Double = speedHid.latitude.toDouble()
        val mLng: Double = speedHid.longitude.toDouble()

        val mLatLng = LatLng(mLat, mLng)
        // The single marker is moved instead of a new one being added, so only the last tapped
        // reading is shown.
        carMarker.position = mLatLng
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 17F))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers once the screen is gone.
        queue.stop()
    }
}
