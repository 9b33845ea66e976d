/*
 * Exercises the report screens end to end against the test server. Selecting a car writes deviceID
 * and plateNumber to the EWE_SHARE_APP preferences, which the filters read. The helpers write
 * those values directly, build each next screen from the intent the previous one started, and pick
 * dates through the real dialogs. Tests cover menu routing, filter checks, the trip, distance and
 * speed reports, and how a report behaves when the server is down.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import zalsatix.com.tracker.ewe.activities.CardDistancesReportActivity
import zalsatix.com.tracker.ewe.activities.CardSpeedReportActivity
import zalsatix.com.tracker.ewe.activities.FilterSpeedActivity
import zalsatix.com.tracker.ewe.activities.ReportsActivity

class ReportsTest : AppTest() {

    /**
     * Always stores device 101; the plate only changes what the filter buttons show.
     */
    private fun selectCar(plate: String) {
        context.getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE).edit()
            .putInt("deviceID", 101).putString("plateNumber", plate).commit()
    }

    /**
     * Builds the screen from a captured intent, so extras set by the previous screen arrive as the
     * app would pass them.
     */
    private fun <T : android.app.Activity> follow(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun reportsMenuOpensTheTripSpeedAndDistanceFilters() {
        val reports = start(ReportsActivity::class.java)
        val list = reports.findViewById<ListView>(R.id.listReports)
        // Each click gets its row view from the adapter, and nextStarted takes each intent off the
        // queue so the three stay apart.
        val opened = (0 until 3).map {
            list.performItemClick(list.adapter.getView(it, null, list), it, it.toLong())
            nextStarted(reports)
        }
        assertEquals(listOf(FilterTripsActivity::class.java.name, FilterSpeedActivity::class.java.name, FilterTripsActivity::class.java.name),
            opened.map { it.component!!.className })
        // Trips and distances share one filter screen and differ only by the ReportType extra; the
        // speed entry sets none.
        assertEquals(listOf("trips", null, "distances"), opened.map { it.getStringExtra("ReportType") })
    }

    @Test
    fun selectingACarStoresItAndTheFilterShowsItsPlate() {
        loggedIn()
        val filter = Robolectric.buildActivity(FilterSpeedActivity::class.java).setup()
        filter.get().findViewById<Button>(R.id.btnSelectCar).performClick()
        val select = follow(SelectCarActivity::class.java, nextStarted(filter.get()))
        val list = select.findViewById<RecyclerView>(R.id.main_list_rcv)
        waitFor("the cars") { list.adapter != null }
        assertEquals(listOf("ABC 1234", "XYZ 5678", "JED 9012"), rows(list).map { text(it, R.id.tv_plateNumber) })

        val searchView = find(select.window.decorView, SearchView::class.java)
        // A query matching only the driver of JED 9012 leaves just that car.
        searchView.setQuery("khalid", false)
        assertEquals(listOf("JED 9012"), rows(list).map { text(it, R.id.tv_plateNumber) })
        rows(list)[0].performClick()
        assertTrue(select.isFinishing)
        val shared = context.getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE)
        assertEquals(201, shared.getInt("deviceID", 0))

        // After pause and resume, the filter button is expected to show the newly stored plate.
        filter.pause().resume()
        assertEquals("JED 9012", filter.get().findViewById<Button>(R.id.btnSelectCar).text.toString())

        // A new car whose driver name contains double quotes is added. Opening the picker again is
        // expected to end with the toast text asserted below.
        dataFile.appendText("\ncar\t202\t11\tJED 3456\tTracker 202\tSaad \"Abu Ali\"\npoint\t30\t202\t-5\t21.5\t39.2\t0\t0\t9\t30\n")
        follow(SelectCarActivity::class.java, Intent(context, SelectCarActivity::class.java))
        waitFor("the message") { lastToast() == "لا توجد بيانات في الوقت الحالي" }
    }

    /**
     * Depth-first search for the first view of the given type. A child subtree with no match
     * throws, which is caught so the next child is tried. Only a fully unmatched tree throws to
     * the caller.
     */
    private fun <T : View> find(view: View, type: Class<T>): T {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            try { return find(view.getChildAt(i), type) } catch (e: NoSuchElementException) { }
        }
        throw NoSuchElementException(type.name)
    }

    /** Opens the report again with the server gone: the loading card hides and the connection message shows. */
    private fun failsOffline(report: android.app.Activity) {
        // The server stops before the report reopens with its original intent, so that fetch must
        // fail.
        server.stop()
        val offline = follow(report.javaClass, report.intent)
        waitFor("the failure") { offline.findViewById<View>(R.id.crd_loading).visibility == View.GONE }
        assertEquals("يرجى التأكد من اتصالك بشبكة الانترنت", lastToast())
    }

    private fun filter(type: String): FilterTripsActivity =
        follow(FilterTripsActivity::class.java, Intent(context, FilterTripsActivity::class.java).putExtra("ReportType", type))

    /**
     * from and to are hours relative to now. Car 101 is selected and the trips filter is used, and
     * the result screen is returned once its loading card hides.
     */
    private fun tripReport(from: Int, to: Int): TripsResultActivity {
        selectCar("ABC 1234")
        val filter = filter("trips")
        pickDate(filter.findViewById(R.id.btnDateFrom), hoursFromNow(from))
        pickDate(filter.findViewById(R.id.btnDateTo), hoursFromNow(to))
        filter.findViewById<Button>(R.id.btnViewReport).performClick()
        val result = follow(TripsResultActivity::class.java, nextStarted(filter))
        waitFor("the report") { result.findViewById<View>(R.id.crd_loading).visibility == View.GONE }
        return result
    }

    @Test
    fun filtersAskForTheCarTheDatesAndTheMinimumSpeed() {
        loggedIn()
        val trips = filter("trips")
        trips.findViewById<Button>(R.id.btnViewReport).performClick()
        // Trips check the car first: with none stored, the vehicle message shows.
        assertEquals(trips.getString(R.string.SelectVehicle), lastToast())
        selectCar("ABC 1234")
        trips.findViewById<Button>(R.id.btnViewReport).performClick()
        assertEquals(trips.getString(R.string.select_date_fromto), lastToast())
        assertEquals(null, nextStarted(trips))

        val speed = start(FilterSpeedActivity::class.java)
        val view = speed.findViewById<Button>(R.id.btnViewReport)
        speed.findViewById<EditText>(R.id.et_speed).setText("70")
        view.performClick()
        // The car stored for the trips filter is still set, so the missing date range is what gets
        // reported here.
        assertEquals(speed.getString(R.string.select_date_fromto), lastToast())
        pickDate(speed.findViewById(R.id.btnDateFrom), hoursFromNow(-3))
        pickDate(speed.findViewById(R.id.btnDateTo), hoursFromNow(1))
        speed.findViewById<EditText>(R.id.et_speed).setText("")
        view.performClick()
        // With dates set, an empty speed field gives the minimum speed message.
        assertEquals(speed.getString(R.string.minSpeed), lastToast())
        assertEquals(null, nextStarted(speed))
        context.getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE).edit().clear().commit()
        speed.findViewById<EditText>(R.id.et_speed).setText("70")
        view.performClick()
        // Clearing the shared preferences removes the car, so the vehicle message shows now.
        assertEquals(speed.getString(R.string.SelectVehicle), lastToast())
    }

    @Test
    fun tripReportListsEachTripWithItsAddressesAndATapDrawsItsPathInOrder() {
        loggedIn()
        // Two extra points, 50 and 40 minutes ago, sit at the two place coordinates with ignition
        // on. They form a second trip that runs back the other way.
        dataFile.appendText("\npoint\t7\t101\t-50\t24.7600\t46.7200\t30\t1\t9\t30\npoint\t8\t101\t-40\t24.7136\t46.6753\t40\t1\t9\t30\n")
        val result = tripReport(-3, 1)
        val trips = rows(result.findViewById(R.id.trip_list_rcv))
        // Each trip's ends lie on the coordinates of the two place rows, so one trip reads one way
        // and the next reads the reverse.
        assertEquals(listOf("King Fahd Road", "Olaya Street"), trips.map { text(it, R.id.tv_AddressFrom) })
        assertEquals(listOf("Olaya Street", "King Fahd Road"), trips.map { text(it, R.id.tv_addressTo) })
        assertEquals("5.36 KM", text(trips[0], R.id.tv_tripDistance))

        trips[0].performClick()
        val intent = nextStarted(result)
        assertEquals(PathCarHistoryActivity::class.java.name, intent.component!!.className)
        val path = follow(PathCarHistoryActivity::class.java, intent)
        waitFor("the path") { mapViews(path).isNotEmpty() }
        val points = (mapViews(path)[0].tag as Polyline).points
        // The path must list the trip's points in time order; their latitudes are those of points
        // 1, 2 and 3.
        assertEquals(listOf(24.7136, 24.73, 24.75), points.map { it.latitude })
    }

    @Test
    fun aSingleTripGetsBothAddressesAndNoTripsShowsItsText() {
        loggedIn()
        val single = tripReport(-3, 1)
        val trip = rows(single.findViewById(R.id.trip_list_rcv)).single()
        assertEquals("King Fahd Road", text(trip, R.id.tv_AddressFrom))
        assertEquals("Olaya Street", text(trip, R.id.tv_addressTo))
        // Without the extra points only one trip exists, and the no-trip text stays hidden.
        assertEquals(View.GONE, single.findViewById<View>(R.id.tv_noTrip).visibility)

        // A window from 48 to 24 hours ago holds no points, so the no-trip text shows.
        val none = tripReport(-48, -24)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.tv_noTrip).visibility)

        dataFile.writeText(data.lines().filterNot { it.startsWith("place") }.joinToString("\n"))
        val threads = volleyThreads()
        val unnamed = rows(tripReport(-3, 1).findViewById(R.id.trip_list_rcv)).single()
        assertEquals("", text(unnamed, R.id.tv_AddressFrom) + text(unnamed, R.id.tv_addressTo))
        // Each unstopped queue has four Volley threads, so at most one more queue may still be
        // running after this report.
        assertTrue(volleyThreads() - threads <= 4)
    }

    @Test
    fun distanceReportShowsOneCardPerDayWithDistanceAndEngineTime() {
        loggedIn()
        // Two days of points: 0.1 degrees of latitude on the first day and 0.2 on the second. The
        // ignition is on for 30 minutes on the first day and 75 on the second.
        dataFile.appendText("\npoint\t20\t101\t2025-03-01 10:00\t24.0\t46.0\t60\t1\t9\t30\n" +
            "point\t21\t101\t2025-03-01 10:30\t24.1\t46.0\t0\t0\t9\t30\n" +
            "point\t22\t101\t2025-03-02 09:00\t24.1\t46.0\t50\t1\t9\t30\n" +
            "point\t23\t101\t2025-03-02 10:15\t24.3\t46.0\t0\t0\t9\t30\n")
        selectCar("ABC 1234")
        val filter = filter("distances")
        assertEquals(View.GONE, filter.findViewById<View>(R.id.btnViewReport).visibility)
        pickDate(filter.findViewById(R.id.btnDateFrom), java.util.GregorianCalendar(2025, 1, 28, 8, 0))
        // GregorianCalendar months start at 0, so the two picked days bracket both days of points.
        pickDate(filter.findViewById(R.id.btnDateTo), java.util.GregorianCalendar(2025, 2, 3, 8, 0))
        filter.findViewById<Button>(R.id.btnViewDistanceReport).performClick()
        val report = follow(CardDistancesReportActivity::class.java, nextStarted(filter))
        val list = report.findViewById<RecyclerView>(R.id.recyclerDistance)
        waitFor("the days") { list.adapter != null }
        val days = rows(list)
        assertEquals(listOf("01/03/2025", "02/03/2025"), days.map { text(it, R.id.tvDayDate) })
        // About 111.2 km per degree of latitude gives 11.12 km for 0.1 degrees and 22.24 km for
        // 0.2.
        assertEquals(listOf("11.12 km", "22.24 km"), days.map { text(it, R.id.tvDistance) })
        assertEquals(listOf("0:30", "1:15"), days.map { text(it, R.id.tvEnginOnTimeString) })

        failsOffline(report)
    }

    @Test
    fun speedReportListsRecordsAtOrOverTheSpeedAndShowsATappedOneOnTheMap() {
        loggedIn()
        selectCar("ABC 1234")
        val filter = start(FilterSpeedActivity::class.java)
        pickDate(filter.findViewById(R.id.btnDateFrom), hoursFromNow(-3))
        pickDate(filter.findViewById(R.id.btnDateTo), hoursFromNow(1))
        filter.findViewById<EditText>(R.id.et_speed).setText("72")
        filter.findViewById<Button>(R.id.btnViewReport).performClick()
        val report = follow(CardSpeedReportActivity::class.java, nextStarted(filter))
        val list = report.findViewById<RecyclerView>(R.id.recyclerSpeedHIS)
        waitFor("the records") { list.adapter != null }
        val records = rows(list)
        // Of car 101's speeds 35, 72, 95 and 0, only 72 and 95 are at or over the limit of 72.
        assertEquals(listOf("72 km", "95 km"), records.map { text(it, R.id.tvSpeed) })

        records[1].performClick()
        val map = report.supportFragmentManager.findFragmentById(R.id.fr_map)!!.view!!
        assertEquals(View.VISIBLE, map.visibility)
        // The tapped 95 record is point 3, so the map shows one marker at latitude 24.75.
        assertEquals(24.75, (mapViews(report)[0].tag as Marker).position.latitude, 1e-9)

        failsOffline(report)
    }
}
