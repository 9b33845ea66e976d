/*
 * Signs a user in against the server, stores who they are in shared preferences, and registers the
 * device's Firebase instance token before opening the home screen. onCreate applies the saved
 * language and goes straight to HomeActivity when a positive UserID is already stored; otherwise
 * it wires the login button to loginUser. loginUser posts the credentials as JSON. On a positive
 * UserID it saves the user fields, fetches the instance token, saves it, and hands it to
 * appIDUpdate. appIDUpdate posts the username, id and token, and opens HomeActivity only after the
 * server answers successfully.
 */
package zalsatix.com.tracker.ewe

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import zalsatix.com.tracker.ewe.CustomEWE.KCustomToast
import zalsatix.com.tracker.ewe.activities.HomeActivity
import zalsatix.com.tracker.ewe.Model.pubVar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    // One request queue for the screen, stopped when it is destroyed
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The same private preference file is written by loginUser; the language falls back to
        // "ar" when none has been saved.
        val prefs = this@LoginActivity.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        var lang:String? = prefs.getString("My_Lang","ar")
        updateLanguageInContext(this@LoginActivity,lang!!)

        // The default of 0 means no stored login, so any stored id of 1 or more counts as already
        // signed in.
        val user : Int= prefs.getInt("UserID", 0)
        if (user >= 1){
            intent = Intent(this@LoginActivity, HomeActivity::class.java)
            startActivity(intent)
        }

        val tvUsername = findViewById<EditText>(R.id.tv_username)
        val tvPassword = findViewById<EditText>(R.id.tv_pass)

        findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Each field is checked on its own so both can show an error at once, and the request
            // goes out only when both are non-empty.
            if (tvUsername.text.length == 0) {
            tvUsername.error = "ادخل اسم المستخدم!" }
            if (tvPassword.text.length == 0 ) {
                tvPassword.error = "ادخل كلمة المرور!"}
            if((tvUsername.text.length > 0) && (tvPassword.text.length > 0)) {
                // Only the username is lowercased; the password is sent exactly as typed.
                val username = tvUsername.text.toString().toLowerCase()
                val password = tvPassword.text.toString()
                loginUser(username,password)
            }
        }
    }
    /**
     * Replaces the resources' configuration with one that carries only the given locale, using
     * setLocale from API 17 on and the locale field before that.
     */
    private fun updateLanguageInContext(context: Context, lang : String) {
        val config = Configuration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) config.setLocale(Locale(lang))
        else config.locale = Locale(lang)
        context.resources.updateConfiguration(config,null)
    }
    private fun loginUser(username: String,password: String) {
        val jsonObject = JSONObject()
        jsonObject.put("username", username)
        jsonObject.put("password", password)

        // Because a JSON body is supplied, Volley sends this as a POST. The reply must hold UserID
        // as a numeric string, and a value of 0 or below leaves the user on this screen with no
        // message.
        val jsonRequest = JsonObjectRequest("${pubVar.serverUrl}/EWEMobileService/api/user", jsonObject
        ,
            Response.Listener<JSONObject> { response ->
                if (Integer.parseInt(response.getString("UserID")) >0){
                    val userid =  response.getString("UserID")
                    val prefs = this@LoginActivity.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putInt("UserID", Integer.parseInt(response.getString("UserID")))
                    editor.putString("Username", response.getString("Username"))
                    editor.commit()
                    // The token arrives asynchronously, and the same editor is reused, so the
                    // token and alert flag are committed after the user fields.
                    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object :
                        OnCompleteListener<InstanceIdResult> {
                        override fun onComplete(task: Task<InstanceIdResult>) {
                            if (task.isSuccessful) {
                                val token = task.result?.token
                                Log.d("FCMActivity", task.result?.token)
                                editor.putString("tokenUser", token)
                                editor.putBoolean("isAlert",true)
                                editor.commit()
                                appIDUpdate(username, userid, token!!)
                            } else KCustomToast.infoToast(this@LoginActivity, "يرجى التأكد من اتصالك بشبكة الانترنت", 100)
                        }
                    })
                }
            }, Response.ErrorListener { error ->

            error.printStackTrace()
                // Every Volley error, including a lost connection, shows this same credentials
                // message.
                KCustomToast.infoToast(this@LoginActivity,"اسم المستخدم او كلمة المرور غير صحيح",100)

        })
        queue.add(jsonRequest)

    }
    fun appIDUpdate(
        username: String,
        userid: String,
        fcmToken: String
    ){

        // The response body is ignored; any successful reply opens HomeActivity and closes this
        // screen.
        val mStringRequest = object : StringRequest(Method.POST, "${pubVar.serverUrl}/EWEMobileService/api/user/v1/APIID",
            Response.Listener<String> {
                intent = Intent(this@LoginActivity, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }, Response.ErrorListener { error ->
                Log.i("This is the error", "Error :$error")

                Toast.makeText(
                    applicationContext, "Please make sure you enter correct password and username", Toast.LENGTH_SHORT).show()
            }) {

            // here I want to post data to sever
            override fun getBody(): ByteArray {
                // Produces a flat JSON object such as {"username":"ali","userid":"7","APPID":"…"};
                // HashMap does not guarantee the key order.
                val params = HashMap<String, String>()
                params["username"] = username
                params["userid"] = userid
                params["APPID"] = fcmToken
                return JSONObject(params).toString().toByteArray()
            }

            // Declaring JSON lets the server parse the body as JSON rather than as form fields.
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        queue.add(mStringRequest)
    }

    override fun onBackPressed() {
        finish()
    }
    /**
     * Finishing on pause keeps this screen out of the back stack once anything covers it,
     * including the HomeActivity started above.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so requests still pending are not processed
        // after the screen is gone.
        queue.stop()
    }
}
