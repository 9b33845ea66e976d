/*
 * Shows a searchable list of the user's cars, fetched once from a group-based car service, and
 * stores the chosen car for other screens. onCreate reads the user ID and name from preferences
 * and starts getGroupCars. Its Volley response unwraps the quoted JSON text, flattens every
 * group's cars into CarList, and only then builds the adapter. Text typed into the menu's
 * SearchView goes through filter to the adapter. Tapping a row saves deviceID and plateNumber to a
 * separate preference file and closes the screen.
 */
package zalsatix.com.tracker.ewe

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.widget.Toast

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import zalsatix.com.tracker.ewe.Adapters.SelectCarAdapter
import zalsatix.com.tracker.ewe.Model.Cars
import zalsatix.com.tracker.ewe.Model.GroupCars
import zalsatix.com.tracker.ewe.Model.pubVar

import java.net.URLEncoder

import org.json.JSONArray

class SelectCarActivity : AppCompatActivity(), SelectCarAdapter.RecyclerViewItemClickListener  {

    /**
     * Full, unfiltered list of cars. filter always starts from this list, so clearing the search
     * text brings back every car. The adapter is also built on this same list.
     */
    private var CarList = ArrayList<Cars>()

    private var CarListUpdate = ArrayList<Cars>()
    private val GroupList = ArrayList<GroupCars>()
    /**
     * Stays 0 when no UserID is stored, and is sent in the URL as is.
     */
    private var mUserID = 0
    private var mUsername = ""
    private lateinit var carAdapter: SelectCarAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    var handlerUpdate: Handler = Handler(Looper.getMainLooper())
    var ccpp: Int = 0
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_car)

        // Reads the login values from "PREFERENCE_NAME", while clickOnItem writes its result to a
        // different file, "EWE_SHARE_APP".
        val mSharedPreference = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        mUsername = mSharedPreference.getString("Username", "")!!
        mUserID = mSharedPreference.getInt("UserID", 0)

        // The request is asynchronous, so the list stays empty until the response arrives.
        getGroupCars()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_car, menu)
        showSearchView(menu)
        return true
    }

    /**
     * Every change to the query text calls filter, so submitting adds nothing. Both listener
     * methods return false, which leaves the SearchView's default handling in place.
     */
    private fun showSearchView(menu: Menu) {
        val item = menu.findItem(R.id.menuSearch)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = item.actionView as SearchView
        searchView.queryHint = "Search Tutorials..."
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setIconifiedByDefault(true)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filter(newText)
                return false
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * commit writes synchronously before finish, so the screen returned to can read deviceID and
     * plateNumber from "EWE_SHARE_APP" straight away.
     */
    override fun clickOnItem(deviceID: Int,plateNumber:String) {
        val mSharedPreference = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE)

        mSharedPreference.edit().also {
            it.putInt("deviceID",deviceID)
            it.putString("plateNumber",plateNumber)
            it.commit()
        }
        finish()
    }


    /**
     * Returns CarList at once, before the request completes, so a first call normally returns an
     * empty list and the real data reaches the screen only through the adapter set in the
     * response. Cars are appended to CarList without clearing it first.
     */
    fun getGroupCars(): ArrayList<Cars> {


        // Only the user name is URL-encoded. The lang parameter is fixed to ar.
        val url = "${pubVar.serverUrl}/EWEMobileService/api/car/v1/GetCarsByGroup?UserID=$mUserID&Username=${URLEncoder.encode(mUsername, "UTF-8")}&lang=ar"


        val stringRequest = StringRequest(com.android.volley.Request.Method.GET, url,
                com.android.volley.Response.Listener { jsonToPass ->

                    try {
                        // The JSON comes wrapped in quotes with escaped characters
                        val str2 = jsonToPass.replaceFirst("\"", "")
                        // The body arrives as one quoted, escaped JSON string. replaceFirst drops
                        // the leading quote, substring drops the last character, and the regex
                        // removes every single backslash. For example, "[{\"A\":1}]" becomes
                        // [{"A":1}]. An empty body makes substring throw, and the catch below
                        // handles it.
                        val str3 = str2.substring(0, str2.length - 1)
                        val str = str3.replace("\\\\".toRegex(), "")
                        val groupsArray = JSONArray(str)
                        for (counter in 0 until groupsArray.length()) {
                            val jsonObject = groupsArray.getJSONObject(counter)

                            jsonObject.get("GroupName").toString()
                            val carsArray = jsonObject.getJSONArray("Cars")
                            for (i in 0 until carsArray.length()) {
                                val cars = carsArray.getJSONObject(i)
                                // A missing key or unparsable number throws and aborts the whole
                                // parse. Cars added before the failure stay in CarList, but no
                                // adapter is attached.
                                val deviceID = Integer.parseInt(cars.get("DeviceID").toString())
                                val latitude = java.lang.Double.parseDouble(cars.get("Latitude").toString())
                                val longitude = java.lang.Double.parseDouble(cars.get("Longitude").toString())
                                val GPSDate = cars.get("GPSDate").toString()
                                val GPSDateWithSecond = cars.get("GPSDateWithSecond").toString()
                                // parseBoolean gives true only for "true" in any letter case.
                                // Every other value, including "1", gives false.
                                val Ignition = java.lang.Boolean.parseBoolean(cars.get("Ignition").toString())
                                val IsOnLine = java.lang.Boolean.parseBoolean(cars.get("IsOnLine").toString())
                                val satellite = Integer.parseInt(cars.get("Satellite").toString())
                                val speed = Integer.parseInt(cars.get("Speed").toString())
                                val deviceName = cars.get("DeviceName").toString()
                                val plateNumber = cars.get("PlateNumber").toString()
                                val groupID = Integer.parseInt(cars.get("GroupID").toString())
                                val groupName = cars.get("GroupName").toString()
                                val lastUpdates = Integer.parseInt(cars.get("LastUpdatesInMinuts").toString())
                                val driverName = cars.get("DriverName").toString()


                                val car = Cars(
                                        deviceID,
                                        latitude,
                                        longitude,
                                        GPSDate,
                                        GPSDateWithSecond,
                                        Ignition,
                                        IsOnLine,
                                        satellite,
                                        speed,
                                        deviceName, plateNumber,
                                        groupID, groupName, lastUpdates, driverName)

                                CarList.add(car)
                            }
                        }


                        // The list is wired up only after parsing succeeds, inside the response
                        // callback on the main thread.
                        viewManager = LinearLayoutManager(this@SelectCarActivity)
                        findViewById<RecyclerView>(R.id.main_list_rcv).apply {
                            layoutManager = viewManager

                        }

                        // The adapter receives CarList itself and this activity as its click
                        // listener, which routes row taps to clickOnItem.
                        carAdapter = SelectCarAdapter(this@SelectCarActivity, CarList, this)

                        findViewById<RecyclerView>(R.id.main_list_rcv).adapter = carAdapter

                    }
                    catch (ex: Exception) {
                        // Shown for any exception thrown while parsing or building the list.
                        Toast.makeText(this@SelectCarActivity, "لا توجد بيانات في الوقت الحالي", Toast.LENGTH_LONG).show()
                    }

                }, com.android.volley.Response.ErrorListener {
            // Shown when the request itself fails.
            Toast.makeText(this@SelectCarActivity, "يرجى التأكد من اتصالك بشبكة الانترنت", Toast.LENGTH_LONG).show()
        })

        // This first use creates the lazy queue.
        queue.add(stringRequest)
        return CarList
    }

    /**
     * Keeps a car when its plate number, driver name or device name contains the text, ignoring
     * case. For example, "ab1" matches plate "AB123", and empty text matches every car.
     */
    fun filter(text: String) {

        //new array list that will hold the filtered data
        var filteredNames = ArrayList<Cars>()
        //looping through existing elements
        for (s in CarList) {
            //if the existing elements contains the search input
            if (s.plateNumber?.toLowerCase()!!.contains(text.toLowerCase())||s.driverName?.toLowerCase()!!.contains(text.toLowerCase())||s.deviceName?.toLowerCase()!!.contains(text.toLowerCase())) {
                //adding the element to filtered list
                filteredNames.add(s)
            }
        }

        // The adapter exists only after the cars have loaded
        if (!::carAdapter.isInitialized) return

        //calling a method of the adapter class and passing the filtered list
        carAdapter.filterList(filteredNames)

    }

    /**
     * Stops the queue's dispatchers so no further requests are processed once the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
    }
}
