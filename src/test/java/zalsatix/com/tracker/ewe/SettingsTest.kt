/*
 * These tests drive three screens of the app and check what they show and what they store. Each
 * test calls loggedIn() first and then starts an activity. Wherever a result depends on a server
 * answer, the test polls with waitFor instead of reading it at once. The alerts test reads the
 * rows of the alert list and filters them through the search box. The settings test flips the push
 * switch and watches the token that the server keeps for user "1", then logs out both with the
 * server up and after it is stopped. The language test picks English and checks the home tiles.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import zalsatix.com.tracker.ewe.activities.HomeActivity
import zalsatix.com.tracker.ewe.activities.MoreActivity

class SettingsTest : AppTest() {

    /**
     * This is a getter, so every use opens the preferences again. The test seeds values here and
     * checks that logout leaves the file empty.
     */
    private val prefs get() = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

    @Test
    fun alertsOfTheLastDaysShowTheirCarNewestFirstAndSearchFiltersThem() {
        loggedIn()
        val activity = start(AlertsActivity::class.java)
        val search = activity.findViewById<SearchView>(R.id.et_search_input)
        val list = activity.findViewById<RecyclerView>(R.id.alert_list_rcv)
        waitFor("the alerts") { list.adapter != null }
        val alerts = rows(list)
        // Two alerts are expected, newest first: the device-disconnect alert comes before the
        // over-speed one.
        assertEquals(listOf("فصل الجهاز", "تجاوز السرعة"), alerts.map { text(it, R.id.tv_AlertMessageAR) })
        // The newest row must show its car's plate, device name and driver, in that order.
        assertEquals(listOf("XYZ 5678", "Tracker 102", "Sara Omar"),
            listOf(R.id.tv_PlateNumber, R.id.tv_DeviceName, R.id.tv_DriverName).map { text(alerts[0], it) })

        // "ahmed" is not in the plate "ABC 1234" that it keeps, so the filter matches more than
        // the plate column. An empty query brings both rows back.
        search.setQuery("ahmed", false)
        assertEquals(listOf("ABC 1234"), rows(list).map { text(it, R.id.tv_PlateNumber) })
        search.setQuery("", false)
        assertEquals(2, rows(list).size)

        // This screen starts after the server is stopped, so it must show a failure toast. The
        // search that follows has no assertion; it only has to run without throwing after the
        // failed load.
        server.stop()
        val offline = start(AlertsActivity::class.java)
        waitFor("the failure") { lastToast() != null }
        offline.findViewById<SearchView>(R.id.et_search_input).setQuery("x", false)
    }

    @Test
    fun pushAlertsSwitchSendsTheTokenOrNullAndLogoutClearsTheSession() {
        loggedIn()
        // A stored token and the alert flag set to true make the switch start checked.
        prefs.edit().putString("tokenUser", "token-1").putBoolean("isAlert", true).commit()
        val more = start(MoreActivity::class.java)
        val switch = more.findViewById<Switch>(R.id.switchAlert)
        val status = more.findViewById<TextView>(R.id.tv_status_alert)
        assertTrue(switch.isChecked)
        assertEquals(more.getString(R.string.alert_on), status.text.toString())
        switch.isChecked = false
        assertEquals(more.getString(R.string.alert_off), status.text.toString())
        // Switching on sends the stored token for user "1". Switching off makes the server drop it
        // and saves the flag as false.
        switch.isChecked = true
        waitFor("the token") { server.token("1") == "token-1" }
        switch.isChecked = false
        waitFor("the token to go") { server.token("1") == null }
        assertEquals(false, prefs.getBoolean("isAlert", true))
        switch.isChecked = true
        waitFor("the token") { server.token("1") == "token-1" }

        more.findViewById<View>(R.id.llAlert).performClick()
        // The alerts row must start AlertsActivity.
        assertEquals(AlertsActivity::class.java.name, nextStarted(more).component!!.className)

        more.findViewById<View>(R.id.llLogout).performClick()
        // Cancelling the logout dialog leaves the token on the server. Confirming it clears that
        // token and every stored preference, then opens the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("token-1", server.token("1"))
        more.findViewById<View>(R.id.llLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the logout") { server.token("1") == null && prefs.all.isEmpty() }
        waitFor("the login screen") { nextStarted(more)?.component?.className == LoginActivity::class.java.name }

        loggedIn()
        val offline = start(MoreActivity::class.java)
        // The server is stopped only after the screen has started. Logout must still clear the
        // preferences and reach the login screen.
        server.stop()
        offline.findViewById<View>(R.id.llLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the offline logout") { prefs.all.isEmpty() && nextStarted(offline)?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun switchingToEnglishSavesItAndHomeShowsEnglish() {
        loggedIn()
        start(LoginActivity::class.java)
        val more = start(MoreActivity::class.java)
        // Arabic is the starting language: the bar title is Arabic and the Arabic button is
        // checked.
        assertEquals("الإعدادات", more.supportActionBar!!.title)
        assertTrue(more.findViewById<RadioButton>(R.id.rb_arabic).isChecked)
        more.findViewById<RadioButton>(R.id.rb_english).performClick()
        // Picking English stores "en" under My_Lang and shows an English toast.
        assertEquals("en", prefs.getString("My_Lang", ""))
        assertEquals("Language Changed", lastToast())
        // Home is built from the intent that the settings screen started, and its six tiles must
        // now read in English in this order.
        val home = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(more)).setup().get()
        val tiles = rows(home.findViewById(R.id.rvHome))
        assertEquals(listOf("Cars", "Map", "Reports", "Alerts", "My account", "Contact us"), tiles.map { text(it, R.id.tvTitle) })
    }
}
