/*
 * Checks the car list and the fleet map against the test server's data. It covers grouping, state
 * icons taken from the age and ignition of each car's latest point, search, timed refreshes,
 * offline handling and the hand-off to MapCarActivity. Tests append lines to the data file to move
 * a car, then advance the main looper's clock until the screen shows the change. Volley thread
 * counts are compared before and after refreshes, so repeated fetches must not leave extra queues
 * running.
 */
package zalsatix.com.tracker.ewe

import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import com.google.android.gms.maps.model.Marker
import ewe.server.EweServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import zalsatix.com.tracker.ewe.activities.CarListActivity
import zalsatix.com.tracker.ewe.activities.MapListActivity
import java.time.Duration

class CarsTest : AppTest() {

    /**
     * Gives the drawable resource the ImageView's image was created from, read through
     * Robolectric's shadow.
     */
    private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    @Test
    fun carListGroupsCarsWithStateIconsSearchesRefreshesAndOpensTheCar() {
        loggedIn()
        val activity = start(CarListActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.main_list_rcv)
        waitFor("the cars") { list.adapter != null }
        val threads = volleyThreads()
        val shown = rows(list)
        // Group headers sit before their cars, so row 1 is car 101 and row 4 is car 201.
        assertEquals(listOf("Riyadh fleet", "ABC 1234", "XYZ 5678", "Jeddah fleet", "JED 9012"),
            shown.map { (it.findViewById<View>(R.id.tv_group_name) ?: it.findViewById(R.id.tv_plateNumber)).let { v -> (v as android.widget.TextView).text.toString() } })
        // 101: ignition off 70 minutes ago (offline); 201: ignition on 3 minutes ago
        assertEquals(R.drawable.ic_car_offline, icon(shown[1].findViewById(R.id.img_car)))
        assertEquals(R.drawable.ic_car_on, icon(shown[4].findViewById(R.id.img_car)))
        assertEquals("Ahmed Ali", text(shown[1], R.id.tv_driver_name))

        // A point one minute old, at speed 64 with ignition on, makes car 101 current and switched
        // on.
        dataFile.appendText("\npoint\t9\t101\t-1\t24.8\t46.8\t64\t1\t12\t30\n")
        waitFor("the refresh") {
            // Each try advances the clock seven seconds, giving the list's timed refresh a chance
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
            text(rows(list)[1], R.id.tv_speed).startsWith("64")
        }
        assertEquals(R.drawable.ic_car_on, icon(rows(list)[1].findViewById(R.id.img_car)))
        assertTrue(volleyThreads() <= threads)

        val search = activity.findViewById<SearchView>(R.id.et_search_input)
        for (query in listOf("xyz", "sara", "tracker 102")) {
            search.setQuery(query, false)
            // Plate, driver name and tracker name each match, in any letter case. Only the
            // matching car row remains, without its group header.
            assertEquals(listOf("XYZ 5678"), rows(list).map { text(it, R.id.tv_plateNumber) })
        }
        rows(list)[0].performClick()
        val intent = nextStarted(activity)
        assertEquals(MapCarActivity::class.java.name, intent.component!!.className)
        assertEquals("102", intent.getStringExtra("DeviceID"))
    }

    @Test
    fun mapShowsAMarkerPerCarAndATapFillsTheSheetAndTracksThatCar() {
        loggedIn()
        val activity = start(MapListActivity::class.java)
        waitFor("the markers") { mapViews(activity).size == 3 }
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)

        val marker = mapViews(activity).first { (it.tag as Marker).snippet == "102" }
        // Car 102 last reported 240 minutes ago, past the 30-minute limit, so its map icon is the
        // offline one.
        assertEquals(R.drawable.ic_car_map_offline, icon(marker))
        marker.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        val sheetView = activity.findViewById<View>(R.id.bottomSheet)
        assertEquals("XYZ 5678", text(sheetView, R.id.tv_txt_PlateNumber))
        assertEquals("Sara Omar", text(sheetView, R.id.tv_txt_driverName))
        assertEquals("OFF", text(sheetView, R.id.tv_txt_Ignition))

        activity.findViewById<View>(R.id.btnTracker).performClick()
        val intent = nextStarted(activity)
        assertEquals(MapCarActivity::class.java.name, intent.component!!.className)
        assertEquals("102", intent.getStringExtra("DeviceID"))

        val threads = volleyThreads()
        server.stop()
        // With the server gone, 55 seconds of clock let the next map refresh run and fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        waitFor("the refresh to fail") { lastToast() == OFFLINE }
        // The failed refresh keeps the three markers already shown.
        assertEquals(3, mapViews(activity).size)
        assertTrue(volleyThreads() <= threads)
    }

    @Test
    fun carListOfflineSaysSoAndLaterRefreshesDoNotCrash() {
        loggedIn()
        val port = server.port()
        server.stop()
        val activity = start(CarListActivity::class.java)
        // The server is down before the screen opens, so the first load fails and the loading card
        // must hide.
        waitFor("the failure") { activity.findViewById<View>(R.id.crd_loading).visibility == View.GONE }
        assertEquals(OFFLINE, lastToast())
        activity.findViewById<SearchView>(R.id.et_search_input).setQuery("x", false)
        // The server comes back on the same port, so the app's saved URL still reaches it.
        server = EweServer(dataFile.toPath(), port)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        awaitAnswer()
        // Nothing is asserted afterwards: a search with no data and the refreshes that follow must
        // simply not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
    }

    private val OFFLINE = "يرجى التأكد من اتصالك بشبكة الانترنت"

    @Test
    fun trafficAndMapStyleToggleTheirIcons() {
        loggedIn()
        val activity = start(MapListActivity::class.java)
        waitFor("the map") { mapViews(activity).size == 3 }
        val traffic = activity.findViewById<ImageView>(R.id.ivTraffic)
        val style = activity.findViewById<ImageView>(R.id.ivMapStyle)
        // One click switches each icon, and a second click switches it back.
        traffic.performClick()
        style.performClick()
        assertEquals(R.mipmap.ic_traffic, icon(traffic))
        assertEquals(R.mipmap.ic_map_hyderabad, icon(style))
        traffic.performClick()
        style.performClick()
        assertEquals(R.mipmap.ic_no_traffic, icon(traffic))
        assertEquals(R.mipmap.ic_map_normal, icon(style))
    }

    @Test
    fun trackingACarMovesItsMarkerWhenTheServerDataDoes() {
        loggedIn()
        val intent = Intent(context, MapCarActivity::class.java).putExtra("DeviceID", "101")
        val activity = Robolectric.buildActivity(MapCarActivity::class.java, intent).setup().get()
        waitFor("the car") { mapViews(activity).size == 1 }
        // The latest point for 101 is at 24.76, so that is where the single marker sits.
        assertEquals(24.76, (mapViews(activity)[0].tag as Marker).position.latitude, 1e-9)

        dataFile.appendText("\npoint\t9\t101\t-1\t24.8\t46.8\t64\t1\t12\t30\n")
        waitFor("the car to move") {
            // Ten seconds match MapCarActivity's refresh period, so each try lets one timed fetch
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            (mapViews(activity)[0].tag as Marker).position.latitude == 24.8
        }
        // The map is cleared before each marker, so one marker remains. A one-minute-old point
        // with ignition on gives the on icon.
        assertEquals(1, mapViews(activity).size)
        assertEquals(R.drawable.ic_car_map_on, icon(mapViews(activity)[0]))
    }
}
