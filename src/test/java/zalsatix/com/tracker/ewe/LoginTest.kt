/*
 * Drives the login screen against the test server. A good login saves the user and push token and
 * opens Home. Blank fields get errors, wrong credentials give a toast and save nothing, and a
 * saved user skips the form.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import zalsatix.com.tracker.ewe.activities.HomeActivity

class LoginTest : AppTest() {

    private fun enter(activity: LoginActivity, username: String, password: String) {
        activity.findViewById<EditText>(R.id.tv_username).setText(username)
        activity.findViewById<EditText>(R.id.tv_pass).setText(password)
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    @Test
    fun logsInSavesTheUserAndItsPushTokenThenOpensHome() {
        val activity = start(LoginActivity::class.java)
        // Typed with a capital letter, yet the saved name is expected in lowercase.
        enter(activity, "Demo", "demo123")
        waitFor("home") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, nextStarted(activity).component!!.className)
        val prefs = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("UserID", 0))
        assertEquals("demo", prefs.getString("Username", ""))
        // The password must not be kept in preferences.
        assertNull(prefs.getString("password", null))
        // The saved token must equal the one the server recorded for user 1.
        assertEquals(prefs.getString("tokenUser", ""), server.token("1"))
    }

    @Test
    fun emptyFieldsAreFlaggedAndWrongCredentialsToastWithoutSavingAUser() {
        val activity = start(LoginActivity::class.java)
        enter(activity, "", "")
        // Blank fields are flagged on the input views themselves.
        assertNotNull(activity.findViewById<EditText>(R.id.tv_username).error)
        assertNotNull(activity.findViewById<EditText>(R.id.tv_pass).error)

        enter(activity, "demo", "wrong")
        waitFor("the error toast") { lastToast() != null }
        assertEquals("اسم المستخدم او كلمة المرور غير صحيح", lastToast())
        // A failed login leaves UserID at its default 0 and starts nothing.
        assertEquals(0, context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).getInt("UserID", 0))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aSavedUserGoesStraightToHome() {
        loggedIn()
        val activity = start(LoginActivity::class.java)
        // No click is needed: the intent is started during setup.
        assertEquals(HomeActivity::class.java.name, nextStarted(activity).component!!.className)
    }
}
