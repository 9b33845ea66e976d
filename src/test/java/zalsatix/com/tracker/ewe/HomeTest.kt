/*
 * Checks the home screen's six Arabic tiles and the screen each one opens. Also checks that the
 * contact screen has its title and an up arrow that closes it.
 */
package zalsatix.com.tracker.ewe

import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import zalsatix.com.tracker.ewe.activities.CarListActivity
import zalsatix.com.tracker.ewe.activities.ContactUsActivity
import zalsatix.com.tracker.ewe.activities.HomeActivity
import zalsatix.com.tracker.ewe.activities.MapListActivity
import zalsatix.com.tracker.ewe.activities.MoreActivity
import zalsatix.com.tracker.ewe.activities.ReportsActivity

class HomeTest : AppTest() {

    @Test
    fun sixTilesInArabicEachOpenItsScreen() {
        loggedIn()
        val login = start(LoginActivity::class.java)
        // With a saved user, LoginActivity starts Home during setup, and that started intent
        // builds the Home screen.
        val home = Robolectric.buildActivity(HomeActivity::class.java, nextStarted(login)).setup().get()
        val tiles = rows(home.findViewById<RecyclerView>(R.id.rvHome))
        assertEquals(listOf("المركبات", "الخريطة", "التقارير", "التنبيهات", "حسابي", "اتصل بنا"), tiles.map { text(it, R.id.tvTitle) })
        val screens = listOf(CarListActivity::class.java, MapListActivity::class.java, ReportsActivity::class.java,
            AlertsActivity::class.java, MoreActivity::class.java, ContactUsActivity::class.java)
        // Tiles and screens pair up in order. nextStarted takes each intent off the queue, so
        // every check sees only the intent from the last click.
        for ((tile, screen) in tiles.zip(screens)) {
            tile.performClick()
            assertEquals(screen.name, nextStarted(home).component!!.className)
        }
    }

    @Test
    fun contactUsOpensWithItsTitleAndUpArrow() {
        val contact = start(ContactUsActivity::class.java)
        assertEquals(contact.getString(R.string.contact_us), contact.supportActionBar!!.title)
        // Masking the display options isolates the up flag, so other flags do not affect the
        // check.
        assertEquals(ActionBarUp, contact.supportActionBar!!.displayOptions and ActionBarUp)
        contact.onSupportNavigateUp()
        assert(contact.isFinishing)
    }

    private val ActionBarUp = android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP
}
