/*
 * Shows the logged-in user's cars, grouped, in a searchable list and keeps them current by polling
 * the server. onCreate reads user data from shared preferences and starts getGroupCars, whose
 * response is flattened into carList (a header row per group, then one row per car) and given to a
 * CarAdapter. While the screen is resumed, scheduleUpdates runs a 7 second loop on the main
 * thread. Each pass copies the last polled rows from carListUpdate into carList by index, then
 * calls getUpdate to fetch the next batch. Search text goes to filter, and itemSelected opens
 * MapCarActivity for the chosen device.
 */
package zalsatix.com.tracker.ewe.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import zalsatix.com.tracker.ewe.Adapters.CarAdapter
import zalsatix.com.tracker.ewe.MapCarActivity
import zalsatix.com.tracker.ewe.Model.CarsListGroup
import zalsatix.com.tracker.ewe.Model.OnItemSelected
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.Model.pubVar

import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_car_list.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own OnItemSelected listener, passed to CarAdapter so selections come back to
 * itemSelected.
 */
class CarListActivity : AppCompatActivity(), OnItemSelected {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var carAdapter: CarAdapter
    private var mUsername = ""
    private var mUserID = 0
    private var mLang = ""
    /**
     * Rows currently backing the adapter; type 1 rows are group headers and type 2 rows are cars,
     * in server order.
     */
    private var carList: ArrayList<CarsListGroup> = arrayListOf()
    /**
     * Rows from the latest poll, laid out exactly like carList so that index i in both lists
     * refers to the same row when the server order has not changed.
     */
    private var carListUpdate: ArrayList<CarsListGroup> = arrayListOf()
    /**
     * Bound to the main looper, so the polling runnable may touch the adapter and views directly.
     */
    private var handlerUpdate: Handler = Handler(Looper.getMainLooper())
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_list)

        // get Login user data after saving it
        val settings = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = settings.getString("Username", "")
        mUserID = settings.getInt("UserID", 0)
        // A stored empty string is turned into "ar" below; only a missing key gets "ar" from the
        // default here.
        mLang = settings.getString("My_Lang", "ar")
        if (mLang == "") {
            mLang = "ar"
        }


        // Asynchronous; the adapter and layout manager are only set once the response arrives, so
        // code that needs carAdapter must check isInitialized first.
        getGroupCars()

        // Both callbacks return false, so the SearchView keeps its default handling; filtering
        // happens on every keystroke, not on submit.
        et_search_input.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                filter(newText)
                return false
            }

        })




        // The back icon simply closes this screen.
        ivBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Drops the pending polling runnable so no updates or requests are scheduled while the screen
     * is not visible; onResume starts a fresh chain.
     */
    override fun onPause() {
        super.onPause()
        handlerUpdate.removeCallbacksAndMessages(null)
        handlerUpdate.removeCallbacks(null)
    }

    /**
     * Each tick applies the data fetched by the previous tick and then requests new data. The
     * first tick at 7 s therefore applies an empty carListUpdate, and the tick at 14 s applies the
     * reply to the request made at 7 s. If a reply takes longer than 7 s, that tick sees an empty
     * or partly filled list, because getUpdate clears it when it fires.
     */
    private fun scheduleUpdates() {
        try {
            handlerUpdate.postDelayed(object : Runnable {
                override fun run() {
                    for (i in 0 until (carListUpdate.size)) {
                        // Only car rows are copied; header rows keep whatever values the first
                        // load gave them.
                        if (carListUpdate[i].type == 2) {
                            val updateObject = CarsListGroup(
                                carListUpdate[i].deviceID,
                                carListUpdate[i].latitude,
                                carListUpdate[i].longitude,
                                carListUpdate[i].gpsDate,
                                carListUpdate[i].gpsDateWithSecond,
                                carListUpdate[i].ignition,
                                carListUpdate[i].isOnLine,
                                carListUpdate[i].satellite,
                                carListUpdate[i].speed,
                                carListUpdate[i].deviceName,
                                carListUpdate[i].plateNumber,
                                carListUpdate[i].groupID,
                                carListUpdate[i].groupName,
                                carListUpdate[i].lastUpdatesInMinuts,
                                carListUpdate[i].driverName,
                                carListUpdate[i].type
                            )
                            // only replace entries that already exist in the displayed list
                            if ((i <= carList.size-1)) {
                                // Index-based replacement: a polled list longer than carList only
                                // updates the first carList.size rows, and no rows are ever added
                                // or removed here.
                                carList[i] = updateObject
                            }

                            // The adapter exists only after the first list has loaded
                            if (::carAdapter.isInitialized) carAdapter.notifyDataSetChanged()
                        }
                    }
                    // Fires the next request; its reply fills carListUpdate for the following
                    // tick.
                    getUpdate()
                    // Re-posts itself, so exactly one chain exists per resume until onPause or
                    // onDestroy removes it.
                    handlerUpdate.postDelayed(this, 7000)
                }
            }, 7000)
        } catch (e: Exception) {

        }
    }

    /**
     * Pairs with onPause, which clears the handler, so returning to the screen does not stack
     * extra polling loops.
     */
    override fun onResume() {
        super.onResume()
        scheduleUpdates()
    }

    /**
     * Builds the initial list. It returns carList before the request completes, so at return time
     * the list holds only rows from any earlier load; the same list instance is filled later in
     * the listener.
     */
    private fun getGroupCars(): ArrayList<CarsListGroup> {
        // The username is URL-encoded because it is user text; UserID and lang are appended as-is.
        val url =
            "${pubVar.serverUrl}/EWEMobileService/api/car/v1/GetCarsByGroup?UserID=" + mUserID + "&Username=" + URLEncoder.encode(mUsername, "UTF-8") + "&lang=" + mLang
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    var stringTempt = response.toString()
                    // The body arrives as a JSON string literal wrapping the array, e.g.
                    // "[{\"GroupName\":...}]". Dropping the first quote and the last character
                    // leaves [{\"GroupName\":...}]. An empty body makes substring(0, -1) throw,
                    // which lands in the catch below.
                    stringTempt = stringTempt.replaceFirst("\"", "")
                    stringTempt = stringTempt.substring(0, stringTempt.length - 1)

                    // The Kotlin text "\\\\" is the regex \\, which matches one literal backslash.
                    // Every backslash is removed, including any inside field values, turning \"
                    // back into plain quotes.
                    stringTempt = stringTempt.replace("\\\\".toRegex(), "")
                    var temp = ""
                    var type: Int
                    var carsArray: JSONArray
                    var car: JSONObject
                    // Any missing key, non-numeric value or malformed JSON throws and jumps to the
                    // catch. Rows added before the failure stay in carList, but no adapter is set.
                    val jsonArray = JSONArray(stringTempt)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        temp += "\n" + jsonObject.get("GroupName")
                        carsArray = jsonObject.getJSONArray("Cars")

                        for (j in 0 until carsArray.length()) {
                            car = carsArray.getJSONObject(j)
                            // The first car of each group also produces a type 1 header row from
                            // that car's fields, including GroupName. A group with 3 cars yields 4
                            // rows: header, car, car, car. A group with an empty Cars array yields
                            // no rows at all.
                            if (j == 0) {
                                type = 1
                                val groupObject = CarsListGroup(
                                    car.get("DeviceID").toString().toInt(),
                                    car.get("Latitude").toString().toDouble(),
                                    car.get("Longitude").toString().toDouble(),
                                    car.get("GPSDate").toString(),
                                    car.get("GPSDateWithSecond").toString(),
                                    car.get("Ignition").toString().toBoolean(),
                                    car.get("IsOnLine").toString().toBoolean(),
                                    car.get("Satellite").toString().toInt(),
                                    car.get("Speed").toString().toInt(),
                                    car.get("DeviceName").toString(),
                                    car.get("PlateNumber").toString(),
                                    car.get("GroupID").toString().toInt(),
                                    car.get("GroupName").toString(),
                                    car.get("LastUpdatesInMinuts").toString().toInt(),
                                    car.get("DriverName").toString(),
                                    type
                                )
                                carList.add(groupObject)
                            }
                            // Every car, including the first, gets its own type 2 row after any
                            // header. toBoolean yields true only for the text "true", ignoring
                            // case.
                            type = 2
                            val carRow = CarsListGroup(
                                car.get("DeviceID").toString().toInt(),
                                car.get("Latitude").toString().toDouble(),
                                car.get("Longitude").toString().toDouble(),
                                car.get("GPSDate").toString(),
                                car.get("GPSDateWithSecond").toString(),
                                car.get("Ignition").toString().toBoolean(),
                                car.get("IsOnLine").toString().toBoolean(),
                                car.get("Satellite").toString().toInt(),
                                car.get("Speed").toString().toInt(),
                                car.get("DeviceName").toString(),
                                car.get("PlateNumber").toString(),
                                car.get("GroupID").toString().toInt(),
                                car.get("GroupName").toString(),
                                car.get("LastUpdatesInMinuts").toString().toInt(),
                                car.get("DriverName").toString(),
                                type
                            )
                            carList.add(carRow)

                        }
                    }
                    // The layout manager and adapter are created only after parsing succeeds,
                    // which is why filter and the polling loop guard on isInitialized.
                    crd_loading.visibility = View.GONE

                    // Inside this lambda, this is the activity, so it serves as the Context and as
                    // the OnItemSelected listener for the adapter.
                    viewManager = LinearLayoutManager(this)
                    main_list_rcv.layoutManager = viewManager
                    carAdapter = CarAdapter(this, carList, this)
                    main_list_rcv.adapter = carAdapter


                } catch (e: Exception) {
                    // A parsing failure hides the loader and shows a long toast; no retry is
                    // attempted.
                    crd_loading.visibility = View.GONE
                    Toast.makeText(this, "لا توجد بيانات في الوقت الحالي", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                // Network or server errors take this path, again only hiding the loader and
                // showing a toast.
                crd_loading.visibility = View.GONE
                Toast.makeText(this, "يرجى التأكد من اتصالك بشبكة الانترنت", Toast.LENGTH_LONG).show()
            })

        // Allows 90 seconds per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            90000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        queue.add(stringRequest)
        return carList
    }

    fun getUpdate() {
        // A new list is assigned before the request is sent, so a tick that runs before the reply
        // arrives finds it empty and copies nothing.
        carListUpdate = arrayListOf()
        val url =
            "${pubVar.serverUrl}/EWEMobileService/api/car/v1/GetCarsByGroup?UserID=" + mUserID + "&Username=" + URLEncoder.encode(mUsername, "UTF-8") + "&lang=" + mLang
        // Same endpoint and parsing as getGroupCars, but rows go to carListUpdate. Failures are
        // swallowed silently, leaving the list empty or partly filled until the next poll.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    var stringTempt = response.toString()
                    stringTempt = stringTempt.replaceFirst("\"", "")
                    stringTempt = stringTempt.substring(0, stringTempt.length - 1)
                    stringTempt = stringTempt.replace("\\\\".toRegex(), "")
                    var temp = ""
                    var type: Int
                    var carsArray: JSONArray
                    var car: JSONObject
                    val jsonArray = JSONArray(stringTempt)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        temp += "\n" + jsonObject.get("GroupName")
                        carsArray = jsonObject.getJSONArray("Cars")

                        for (j in 0 until carsArray.length()) {
                            car = carsArray.getJSONObject(j)
                            if (j == 0) {
                                type = 1
                                val groupObject = CarsListGroup(
                                    car.get("DeviceID").toString().toInt(),
                                    car.get("Latitude").toString().toDouble(),
                                    car.get("Longitude").toString().toDouble(),
                                    car.get("GPSDate").toString(),
                                    car.get("GPSDateWithSecond").toString(),
                                    car.get("Ignition").toString().toBoolean(),
                                    car.get("IsOnLine").toString().toBoolean(),
                                    car.get("Satellite").toString().toInt(),
                                    car.get("Speed").toString().toInt(),
                                    car.get("DeviceName").toString(),
                                    car.get("PlateNumber").toString(),
                                    car.get("GroupID").toString().toInt(),
                                    car.get("GroupName").toString(),
                                    car.get("LastUpdatesInMinuts").toString().toInt(),
                                    car.get("DriverName").toString(),
                                    type
                                )
                                carListUpdate.add(groupObject)
                            }
                            type = 2
                            val carRow = CarsListGroup(
                                car.get("DeviceID").toString().toInt(),
                                car.get("Latitude").toString().toDouble(),
                                car.get("Longitude").toString().toDouble(),
                                car.get("GPSDate").toString(),
                                car.get("GPSDateWithSecond").toString(),
                                car.get("Ignition").toString().toBoolean(),
                                car.get("IsOnLine").toString().toBoolean(),
                                car.get("Satellite").toString().toInt(),
                                car.get("Speed").toString().toInt(),
                                car.get("DeviceName").toString(),
                                car.get("PlateNumber").toString(),
                                car.get("GroupID").toString().toInt(),
                                car.get("GroupName").toString(),
                                car.get("LastUpdatesInMinuts").toString().toInt(),
                                car.get("DriverName").toString(),
                                type
                            )
                            carListUpdate.add(carRow)

                        }
                    }
                } catch (e: Exception) {
                }
            },
            Response.ErrorListener {
            })
        // Same 90 second timeout and default retries as the initial load; with 7 s polling,
        // several of these requests can be in flight at once.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            90000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Clears the polling chain and stops the request queue, so queued or retried requests are not
     * processed once the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handlerUpdate.removeCallbacksAndMessages(null)
        handlerUpdate.removeCallbacks(null)
        queue.stop()
    }

    /**
     * Sends only the device ID, converted to a String, as the "DeviceID" extra; the receiving
     * screen must read it as a string.
     */
    override fun itemSelected(model: CarsListGroup) {
        val intent = Intent(this, MapCarActivity::class.java)
        intent.putExtra("DeviceID", model.deviceID.toString())
         startActivity(intent)
    }

    fun filter(text:String){
        // The adapter exists only after the cars have loaded
        if (!::carAdapter.isInitialized) return
        // Matching is case-insensitive on plate number, driver name and device name. An empty
        // query matches every row because contains("") is true. Header rows are tested like cars,
        // so a header stays only if its own fields match. A null in any of the three fields throws
        // at !!.
        val filteredList: ArrayList<CarsListGroup> = arrayListOf()

        // running a for loop to compare elements.
        for (item in carList) {
            // checking if the entered string matched with any item of our recycler view.
            if (item.plateNumber!!.toLowerCase().contains(text.toLowerCase())||item.driverName!!.toLowerCase().contains(text.toLowerCase())
                ||item.deviceName!!.toLowerCase().contains(text.toLowerCase())) {
                // if the item is matched we are
                // adding it to our filtered list.
                filteredList.add(item)
            }
        }
        // at last we are passing the filtered list to the adapter
        carAdapter.filterList(filteredList)

    }


}
