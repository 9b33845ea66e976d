package zalsatix.com.tracker.ewe

import android.app.Activity
import android.content.Context
import android.os.Looper
import ewe.server.EweServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import zalsatix.com.tracker.ewe.Model.pubVar
import java.io.File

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
}
