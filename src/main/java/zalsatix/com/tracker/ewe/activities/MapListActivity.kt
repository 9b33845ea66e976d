/*
 * Shows a user's tracked cars as markers on a Google map and fills a bottom sheet with the details
 * of a tapped car. The saved username, user ID and language from shared preferences go into a GET
 * request. Its response is cleaned into a JSON array of groups holding cars, and each car becomes
 * a model object and a marker whose snippet carries its device ID. Tapping a marker reads that ID
 * back, looks the car up in the flat list of all cars and opens the sheet. The tracker and
 * navigation buttons then act on the last tapped car, and the cars are fetched again on a
 * main-thread timer until the screen is destroyed.
 */
package zalsatix.com.tracker.ewe.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import zalsatix.com.tracker.ewe.Helper.Helper
import zalsatix.com.tracker.ewe.MapCarActivity
import zalsatix.com.tracker.ewe.Model.Cars
import zalsatix.com.tracker.ewe.Model.GroupCars
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.Model.pubVar

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_map_list.*

import org.json.JSONArray

/**
 * Acts as its own map, marker and map-click listener. mMap is usable only after onMapReady, so the
 * button handlers check it first.
 */
class MapListActivity : AppCompatActivity(), OnMapReadyCallback,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var mMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var isTraffic: Boolean = false
    /**
     * 1 means the normal map type and 2 the hybrid one; the style button flips between them.
     */
    private var mapStyle: Int = 1
    private var mUsername = ""
    private var mLang = ""
    private var mUserID: Int = 0
    /**
     * Device ID and "lat,lng" text of the last tapped marker. Both stay empty until a marker is
     * tapped, and the tracker and navigation buttons send whatever they hold.
     */
    private var mDeviceID: String = ""
    private var mCarLoc: String = ""
    private var locationManager: LocationManager? = null
    /**
     * Cars of the group being parsed. It is replaced for each group and handed to that group's
     * GroupCars.
     */
    private var CarList = arrayListOf<Cars>()
    /**
     * Every car of the latest response across all groups, searched by device ID when a marker is
     * tapped.
     */
    private var CarListInfo = arrayListOf<Cars>()
    private var GroupList = arrayListOf<GroupCars>()
    private lateinit var lastLocation: Location
    var handlerUpdate = Handler(Looper.getMainLooper())
    /**
     * Request code for the location settings screen. It shares the value 1 with the permission
     * request code, but the two arrive through different callbacks.
     */
    private val RC_ENABLE_LOCATION = 1
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }



    private fun isLocationEnabled(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True when either the GPS or the network provider is on; location counts as disabled only
        // when both are off.
        return if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER)
        ) true else false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null drops every pending post, which ends the self-reposting refresh runnable.
        handlerUpdate.removeCallbacksAndMessages(null)
        handlerUpdate.removeCallbacks(null)
        queue.stop()
    }

    /**
     * The first timed refresh comes 55 seconds after creation and then every 40 seconds, because
     * the runnable posts itself again after each fetch. The very first fetch comes from onMapReady
     * instead.
     */
    private fun scheduleUpdates() {
        handlerUpdate.postDelayed(object : Runnable {
            override fun run() {
                getGroupCars()
                handlerUpdate.postDelayed(this, 40 * 1000)
            }
        }, 55 * 1000)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_list)

        val crdLoading = findViewById<CardView>(R.id.crd_loading)
        crdLoading.setVisibility(View.VISIBLE)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.fr_map) as SupportMapFragment
        // The map arrives asynchronously in onMapReady, so drawing markers waits for that
        // callback.
        mapFragment.getMapAsync(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        checkLocation()

        btnTracker.setOnClickListener {
            val intent = Intent(this@MapListActivity, MapCarActivity::class.java)
            intent.putExtra("DeviceID", mDeviceID)
            startActivity(intent)
        }

        ivTraffic.setOnClickListener {
            // Nothing to change until the map has loaded
            if (!::mMap.isInitialized) return@setOnClickListener

            // isTraffic keeps the icon and the map's traffic layer in step.
            if (!isTraffic) {

                isTraffic = true;

                ivTraffic.setImageResource(R.mipmap.ic_traffic)
                mMap.isTrafficEnabled = true;

            } else {

                isTraffic = false;
                ivTraffic.setImageResource(R.mipmap.ic_no_traffic)
                mMap.isTrafficEnabled = false;
            }
        }

        val ivMapStyle = findViewById<ImageView>(R.id.ivMapStyle)

        ivMapStyle.setOnClickListener {
            if (!::mMap.isInitialized) return@setOnClickListener

            if (mapStyle == 1) {

                mapStyle = 2
                ivMapStyle.setImageResource(R.mipmap.ic_map_hyderabad)
                mMap.mapType = GoogleMap.MAP_TYPE_HYBRID


            } else {

                mapStyle = 1;
                ivMapStyle.setImageResource(R.mipmap.ic_map_normal)
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

            }

        }

        ivGoLoc.setOnClickListener {
            try {
                // For example, a marker at 24.5,46.7 gives google.navigation:q=24.5,46.7.
                // setPackage sends this to the Google Maps app, and if no app can handle it, the
                // exception is swallowed and nothing happens.
                val gmmIntentUri = Uri.parse("google.navigation:q=" + mCarLoc);
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            } catch (ex: Exception) {
            }
        }


        val sharedPreferences = this@MapListActivity.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

        // Read here, before the map is ready, so the first fetch in onMapReady already has the
        // user and language. Missing keys give an empty name, ID 0 and ar.
        mUsername = sharedPreferences.getString("Username", "")
        mUserID = sharedPreferences.getInt("UserID", 0)
        mLang = sharedPreferences.getString("My_Lang", "ar")


        // bottomSheetBehavior is set in initView, so that call must come before its state is set
        // on the next line.
        initView()

        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        scheduleUpdates()

        ivBack.setOnClickListener {
            finish()
        }
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.setOnMarkerClickListener(this)
        mMap.setOnMapClickListener(this)

        // A stored empty language falls back to ar, because the getString default applies only
        // when the key is missing.
        if(mLang == "") mLang = "ar"

        setUpMap()
        // First fetch of the cars, now that markers can be drawn.
        getGroupCars();

    }

    private fun setUpMap() {
        // Without fine location permission it asks and returns. onRequestPermissionsResult calls
        // this again once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        mMap.isMyLocationEnabled = true

        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                lastLocation = location
                val currentLatLng = LatLng(location.latitude, location.longitude)
                // Centres the camera on the last known place at zoom level 10.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 10f));

            }
        }
    }

    // Once the user grants the location permission, the map shows the user's place
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is cancelled, is treated as a refusal.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) setUpMap()
    }

    private fun checkLocation() {
        // Only a prompt: the screen keeps running whether or not the user turns location on.
        if (!isLocationEnabled()) showAlert()
    }

    private fun slideUpDownBottomSheet() {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun initView() {
        // The callback's methods are empty, so state changes of the sheet trigger nothing.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    private fun showAlert() {

        val dialog = android.support.v7.app.AlertDialog.Builder(this)
        dialog.setTitle("تفعيل خدمة GPS")
            .setMessage("يرجى تفعيل خدمة تحديد المواقع GPS لنتمكن من تقديم خدماتنا حسب موقعك الحالي ")
            .setPositiveButton("تفعيل الخدمة") { _, _ ->


                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Opens the system location settings; the negative button just closes the dialog.
                startActivityForResult(myIntent, RC_ENABLE_LOCATION)
            }
            .setNegativeButton("إلغاء") { _, _ ->

            }
        dialog.show()
    }

    companion object {

        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }


    override fun onMapClick(p0: LatLng?) {

    }

    override fun onMarkerClick(marker: Marker?): Boolean {

        // Stores "lat,lng" for navigation, so 24.5 and 46.7 become 24.5,46.7.
        mCarLoc =  marker!!.position.latitude.toString() + "," + marker.position.longitude.toString()


        // The snippet holds the device ID as text, set when getGroupCars added the marker.
        mDeviceID = marker.snippet!!

        getCarInfo(marker.snippet!!.toInt())
        slideUpDownBottomSheet()
        // Returning false keeps the map's default marker behaviour, which moves the camera to the
        // marker and opens its info window.
        return false
    }

    private fun getCarInfo(deviceID: Int) {

        // Scans the whole list. If two cars share an ID, the later one's values win, and an ID not
        // in the list leaves the sheet unchanged.
        for (i in 0 until CarListInfo.size) {
            if (CarListInfo[i].deviceID == deviceID) {
                if (CarListInfo[i].ignition) tv_txt_Ignition.setText("ON")
                else tv_txt_Ignition.setText("OFF")

                tv_txt_Speed.setText(CarListInfo[i].speed.toString() + resources.getString(R.string.kmh))
                tv_txt_Satellite.setText(CarListInfo[i].satellite.toString())
                tv_txt_PlateNumber.setText(CarListInfo[i].plateNumber)
                tv_txt_driverName.setText(CarListInfo[i].driverName)
                tv_txt_DeviceName.setText(CarListInfo[i].deviceName)
                tv_txt_GPSDateWithSecond.setText(CarListInfo[i].gpsDateWithSecond)
            }
        }
    }

    /**
     * Starts the request and returns at once with the newly created GroupList, which is still
     * empty then. The list is filled on the main thread when the response arrives.
     */
    fun getGroupCars(): ArrayList<GroupCars> {
        GroupList = arrayListOf<GroupCars>()

        // Only the username is URL-encoded. The user ID is an Int, and the language comes from
        // preferences.
        val url =
            "${pubVar.serverUrl}/MobileService/api/car/v1/GetCarsByGroup?UserID=$mUserID&Username=${Uri.encode(mUsername)}&lang=$mLang"
        // Request a string response from the provided URL.
        val stringReq = StringRequest(Request.Method.GET, url,

            Response.Listener<String> { response ->

                try {
                    // The old markers stay until new data has come
                    CarListInfo = arrayListOf<Cars>()
                    // Removes every marker on the map before the new ones are drawn.
                    mMap.clear()
                    // The body is a JSON array wrapped as a JSON string. Dropping the first quote
                    // and the last character, then every backslash, turns
                    // "[{\"GroupName\":\"A\"}]" into [{"GroupName":"A"}].
                    var responseNewLine = response.replaceFirst("\"", "")
                    responseNewLine = responseNewLine.substring(0, responseNewLine.length - 1);
                    val rx = Regex("\\\\")
                    val cleanResponse = rx.replace(responseNewLine, "")


                    val groupsArray = JSONArray(cleanResponse)
                    for (i in 0 until groupsArray.length()) {
                        val groupObject = groupsArray.getJSONObject(i)
                        val groupName = groupObject.get("GroupName").toString()

                        val carsArray = groupObject.getJSONArray("Cars")


                        CarList = arrayListOf<Cars>()

                        for (j in 0 until carsArray.length()) {
                            val car = carsArray.getJSONObject(j)

                            // Each field is read as text and converted. A missing key or a
                            // non-numeric value throws into the catch below, keeping the markers
                            // drawn so far. toBoolean gives true only for the text true, in any
                            // letter case.
                            val deviceID = car.get("DeviceID").toString().toInt()
                            val latitude = car.get("Latitude").toString().toDouble()
                            val longitude = car.get("Longitude").toString().toDouble()
                            val gPSDate = car.get("GPSDate").toString()
                            val gpsDateWithSecond = car.get("GPSDateWithSecond").toString()
                            val ignition = car.get("Ignition").toString().toBoolean()
                            val isOnLine = car.get("IsOnLine").toString().toBoolean()
                            val satellite = car.get("Satellite").toString().toInt()
                            val speed = car.get("Speed").toString().toInt()
                            val deviceName = car.get("DeviceName").toString()
                            val plateNumber = car.get("PlateNumber").toString()
                            val groupID = car.get("GroupID").toString().toInt()
                            val carGroupName = car.get("GroupName").toString()
                            val lastUpdatesInMinuts = car.get("LastUpdatesInMinuts").toString().toInt()
                            val driverName = car.get("DriverName").toString()



                            val carModel = Cars(
                                deviceID,
                                latitude,
                                longitude,
                                gPSDate,
                                gpsDateWithSecond,
                                ignition,
                                isOnLine,
                                satellite,
                                speed,
                                deviceName,
                                plateNumber,
                                groupID,
                                carGroupName,
                                lastUpdatesInMinuts,
                                driverName
                            )

                            CarList.add(carModel)
                            CarListInfo.add(carModel)

                            var location = LatLng(latitude, longitude)
                            // Icon resource chosen from the ignition state and the minutes since
                            // the last update.
                            var iconMap  = Helper.getIconCarMap(carModel.ignition, carModel.lastUpdatesInMinuts)
                            // The device ID travels in the snippet so onMarkerClick can find the
                            // car again.
                            mMap.addMarker(
                                MarkerOptions()
                                    .position(location)
                                    .snippet("$deviceID")
                                    .icon(BitmapDescriptorFactory.fromResource(iconMap))
                            );
                        }


                        // The loading card is hidden only inside this loop, so an empty group
                        // array leaves it showing.
                        val crdLoading = findViewById<CardView>(R.id.crd_loading)
                        crdLoading.setVisibility(View.GONE)

                        var group = GroupCars(groupName, CarList)
                        GroupList.add(group)
                    }

                } catch (e: Exception) {
                    // A parse failure hides the loading card and shows a toast. GroupList and
                    // CarListInfo keep whatever was added before the failure.
                    findViewById<CardView>(R.id.crd_loading).visibility = View.GONE
                    Toast.makeText(this, "لا توجد بيانات في الوقت الحالي", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                // Network or server errors, after retries, hide the loading card and show a toast.
                // Because the map is cleared only on success, the markers and lists from the last
                // good fetch stay.
                findViewById<CardView>(R.id.crd_loading).visibility = View.GONE
                Toast.makeText(this, "يرجى التأكد من اتصالك بشبكة الانترنت", Toast.LENGTH_LONG).show()
            })


        // Each attempt may wait up to 90 seconds before it times out, with Volley's default retry
        // count and backoff.
        stringReq.setRetryPolicy(
            DefaultRetryPolicy(
                90000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        queue.add(stringReq)

        return GroupList
    }


}
