package zalsatix.com.tracker.ewe

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import ewe.server.EweServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zalsatix.com.tracker.ewe.Model.pubVar
import java.io.File
import java.util.Calendar

/**
 * Starts the stand-in server on 127.0.0.1 with the data that a test gives and points the app at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: EweServer
    lateinit var dataFile: File

    open val data = """
        user	1	demo	demo123
        group	10	1	Riyadh fleet
        group	11	1	Jeddah fleet
        car	101	10	ABC 1234	Tracker 101	Ahmed Ali
        car	102	10	XYZ 5678	Tracker 102	Sara Omar
        car	201	11	JED 9012	Tracker 201	Khalid Saad
        point	1	101	-100	24.7136	46.6753	35	1	10	32
        point	2	101	-90	24.7300	46.6900	72	1	11	33
        point	3	101	-80	24.7500	46.7100	95	1	11	34
        point	4	101	-70	24.7600	46.7200	0	0	10	33
        point	5	102	-240	24.6900	46.6800	0	0	8	30
        point	6	201	-3	21.5500	39.1800	45	1	9	35
        alert	1	101	-85	تجاوز السرعة	Over speed
        alert	2	102	-30	فصل الجهاز	Device unplugged
        alert	3	201	-20000	قديم	Old
        place	24.7136	46.6753	King Fahd Road
        place	24.7600	46.7200	Olaya Street
    """.trimIndent()

    @Before
    fun startServer() {
        dataFile = File.createTempFile("ewe", ".tsv")
        dataFile.writeText(data)
        server = EweServer(dataFile.toPath(), 0)
        pubVar.serverUrl = "http://127.0.0.1:" + server.port()
    }

    @After
    fun stopServer() {
        server.stop()
        dataFile.delete()
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun loggedIn(lang: String = "ar") {
        context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
            .putInt("UserID", 1).putString("Username", "demo").putString("My_Lang", lang).commit()
    }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The rows that a list shows, laid out tall enough to hold them all. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** What the map stand-in shows: a view for each marker or line, tagged with it. */
    fun mapViews(activity: FragmentActivity): List<View> {
        val map = activity.supportFragmentManager.findFragmentById(R.id.fr_map)!!.view as ViewGroup
        return (0 until map.childCount).map { map.getChildAt(it) }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** Picks a day and time through the button's date and time dialogs, as a user does. */
    fun pickDate(button: Button, time: Calendar) {
        button.performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clock = ShadowDialog.getLatestDialog() as TimePickerDialog
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Running Volley network threads: four for each request queue that has not been stopped. */
    fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher }

    /** Waits until a server answer is queued on the main looper, then runs it. */
    fun awaitAnswer() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) { if (looper.isIdle) Thread.sleep(25) }
        looper.idle()
    }

    fun hoursFromNow(hours: Int): Calendar = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }
}
