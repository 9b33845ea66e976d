/*
 * Runs the settings screen for alerts, language and logout, all backed by the private preferences
 * file "PREFERENCE_NAME". onCreate reads the stored alert flag and language to set the switch and
 * radio buttons before their listeners are attached, so the initial state does not fire them.
 * Turning alerts on or off and confirming logout both go through appIDUpdate, which posts the
 * user's push app id to the server. On logout it also wipes the preferences and opens
 * LoginActivity once the request finishes. Choosing a language stores it, applies it to the
 * resources and restarts HomeActivity.
 */
package zalsatix.com.tracker.ewe.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import zalsatix.com.tracker.ewe.AlertsActivity
import zalsatix.com.tracker.ewe.CustomEWE.KCustomToast
import zalsatix.com.tracker.ewe.LoginActivity
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.Model.pubVar

import java.util.Locale

import kotlinx.android.synthetic.main.activity_more.*

import org.json.JSONObject

class MoreActivity : AppCompatActivity() {
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)

        val actionBar = supportActionBar
        // The !! assumes the theme supplies an action bar; the up arrow enabled here is handled by
        // onSupportNavigateUp.
        actionBar!!.title = getString(R.string.more)
        actionBar.setDisplayHomeAsUpEnabled(true)

        llAlert.setOnClickListener {
            startActivity(Intent(this@MoreActivity, AlertsActivity::class.java))
        }

        llLogout.setOnClickListener {
            val builder = AlertDialog.Builder(this@MoreActivity)
            builder.setMessage(resources.getString(R.string.msg_logout)).setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->

                        val pref = this@MoreActivity.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                        // Missing values fall back to an empty name and a UserID of "0".
                        val Username = pref.getString("Username", "")
                        val UserID = pref.getInt("UserID", 0).toString()
                        // Logout sends the literal string "null" as the app id, and the true flag
                        // makes appIDUpdate clear preferences and open login after the request,
                        // whatever its outcome.
                        appIDUpdate(Username,UserID,"null",true)

                    }
                    .setNegativeButton(resources.getString(R.string.no)) { dialog, id ->
                        //  Action for 'NO' Button
                        dialog.cancel()
                    }
            val alert = builder.create()
            alert.setTitle(resources.getString(R.string.Warning))
            alert.show()
        }

        //checking user settings - alert  and language
        val pref = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val isAlert = pref.getBoolean("isAlert", true)
        val lang: String = pref.getString("My_Lang", "ar")

        // Any stored value other than "en", including the default "ar", selects the Arabic button.
        if (lang.equals("en")) {
            rb_english.isChecked = true
        } else {
            rb_arabic.isChecked = true
        }

        if (isAlert) {
            tv_status_alert.setText(resources.getString(R.string.alert_on))
            tv_status_alert.setTextColor(Color.parseColor("#009688"))
        } else {
            tv_status_alert.setText(resources.getString(R.string.alert_off))
            tv_status_alert.setTextColor(Color.parseColor("#FF5722"))
        }
        // Setting the switch here, before its listener is attached below, keeps this initial sync
        // from posting a server update; the radio buttons above rely on the same order.
        switchAlert.isChecked = isAlert

        //on switch  action
        switchAlert.setOnCheckedChangeListener { compoundButton, isChecked ->
            val pref = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
            val editor = pref.edit()

            val Username = pref.getString("Username", "")
            val UserID = pref.getInt("UserID", 0).toString()
            // With alerts on, the stored token is resent; if none is stored the string "null" goes
            // out, the same value sent when alerts are turned off.
            val tokenUser = pref.getString("tokenUser", "null").toString()

            if (isChecked) {
                appIDUpdate(Username,UserID,tokenUser,false)

                tv_status_alert.setText(resources.getString(R.string.alert_on))
                tv_status_alert.setTextColor(Color.parseColor("#009688"))
                editor.putBoolean("isAlert", true)
                // commit writes the flag synchronously, unlike the apply used in setLocale.
                editor.commit()
            } else {
                appIDUpdate(Username,UserID,"null",false)

                tv_status_alert.setText(resources.getString(R.string.alert_off))
                tv_status_alert.setTextColor(Color.parseColor("#FF5722"))
                editor.putBoolean("isAlert", false)
                editor.commit()
            }
        }

        //Language Change
        rg_lang.setOnCheckedChangeListener { rg, checkedId ->
            when (checkedId) {
                R.id.rb_arabic -> {
                    setLocale("ar")
                    KCustomToast.toastMsg(this, "تم تغيير اللغة")
                    // updateLanguageInContext finishes this activity, so setLocale runs first to
                    // save the choice under "My_Lang" before the screen goes away.
                    updateLanguageInContext(this, "ar")
                }
                R.id.rb_english -> {
                    setLocale("en")
                    KCustomToast.toastMsg(this, "Language Changed")
                    updateLanguageInContext(this, "en")
                }
            }
        }

        // Reapplies the saved language as the default locale each time the screen is created,
        // writing the same value back to preferences.
        loadLocale()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Applies the language to the given context's resources, through setLocale on API 17 and later
     * and the locale field below that. It then opens HomeActivity and finishes this screen, so the
     * next screens are built under the new configuration.
     */
    fun updateLanguageInContext(context: Context, lang: String) {
        val configuration = Configuration()

        configuration.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setLocale(Locale(lang))
            } else {
                locale = Locale(lang)
            }
            context.resources.updateConfiguration(this, null)
        }
        startActivity(Intent(context, HomeActivity::class.java))
        finish()
    }

    /**
     * Makes the language the JVM default locale and saves it under "My_Lang" with apply, which
     * writes in the background.
     */
    private fun setLocale(Lang: String) {
        val l = Locale(Lang)
        Locale.setDefault(l)
        val config = Configuration()
        config.setLocale(l)
        createConfigurationContext(config)

        val editor = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
        editor.putString("My_Lang", Lang)
        editor.apply()
    }

    private fun loadLocale() {
        val pref = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val lang = pref.getString("My_Lang", "")
        setLocale(lang)
    }

    // Sends the push app id for the user; on logout clears the stored session and returns to login,
    // even when the server can't be reached
    private fun appIDUpdate(Username: String, UserID: String, APPID: String, logOut: Boolean){
        val url = "${pubVar.serverUrl}/EWEMobileService/api/user/v1/APIID"
        // Both listeners call endSession; with logOut false it does nothing and a request only
        // updates the server.
        val endSession = {
            if(logOut) {
                val pref = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                val editor = pref.edit()
                // clear removes every key, including the language and alert settings, not only the
                // session values.
                editor.clear()
                editor.commit()
                // finishAffinity closes this screen and the ones below it in the task before login
                // opens, so back does not return to them.
                finishAffinity()
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }

        val stringReq = object : StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    endSession()
                },
                Response.ErrorListener { error ->
                    Log.i("This is the error", "Error :" + error)
                    Toast.makeText(this, "Please make sure you enter correct password and username", Toast.LENGTH_SHORT).show()
                    endSession()
                }) {
            override fun getBodyContentType(): String {
                return "application/json"
            }

            @Throws(AuthFailureError::class)
            override fun getBody(): ByteArray {
                // The body is a JSON object with keys username, userid and APPID, for example
                // {"username":"ali","userid":"7","APPID":"null"}; key order can vary because it is
                // built from a HashMap.
                val params = HashMap<String, String>()
                params.put("username", Username)
                params.put("userid", UserID)
                params.put("APPID", APPID)

                return JSONObject(params).toString().toByteArray()
            }
        }
        queue.add(stringReq)
    }

    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
    }
}
