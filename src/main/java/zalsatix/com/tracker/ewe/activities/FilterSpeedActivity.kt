/*
 * Collects a time window, a vehicle and a minimum speed, then opens CardSpeedReportActivity with
 * them as extras. Each date button chains a DatePickerDialog into a TimePickerDialog. The result
 * is stored as a URL-encoded string in mDateFrom or mDateTo, and a readable form is shown on the
 * button. The vehicle lives in the "EWE_SHARE_APP" shared preferences. onResume reads its ID and
 * plate label, the view button reads the ID again before validating, and onDestroy removes both
 * keys unless the activity is only being recreated for a configuration change.
 */
package zalsatix.com.tracker.ewe.activities

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import zalsatix.com.tracker.ewe.CustomEWE.KCustomToast
import zalsatix.com.tracker.ewe.R
import zalsatix.com.tracker.ewe.SelectCarActivity
import android.support.v7.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FilterSpeedActivity : AppCompatActivity() {
    /**
     * Device ID read from shared preferences; 0 is the getInt default and is treated as no vehicle
     * selected.
     */
    private var nDeviceID: Int = 0
    /**
     * Set only when et_speed parses as an Int; otherwise it keeps its earlier value and isValid is
     * cleared.
     */
    private var mFromSpeed: Int = 0
    /**
     * Reset to true at the start of every view click; any failed check below sets it back to
     * false.
     */
    var isValid: Boolean = false

    /**
     * Stay empty until a time is confirmed; the view button treats an empty string as a date not
     * yet chosen.
     */
    var mDateFrom = ""
    var mDateTo = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_speed)
        supportActionBar!!.title = getString(R.string.report_speed)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // These values are read once in onCreate, so every dialog opened later starts at the date
        // and time when the screen was created, not at the moment of the click.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val btnDateFrom = findViewById<Button>(R.id.btnDateFrom)
        val btnDateTo = findViewById<Button>(R.id.btnDateTo)
        val selectCar = findViewById<Button>(R.id.btnSelectCar)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        btnDateFrom.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this@FilterSpeedActivity,
                DatePickerDialog.OnDateSetListener { _, year, month, dayofMonth ->
                    val newCalendar = Calendar.getInstance()
                    newCalendar.set(Calendar.DAY_OF_MONTH, dayofMonth)
                    newCalendar.set(Calendar.MONTH, month)
                    newCalendar.set(Calendar.YEAR, year)
                    // The date is recorded only after this chained time picker confirms;
                    // cancelling it leaves mDateFrom unchanged. Passing false gives a 12-hour
                    // picker, matching the hh and a pattern letters below.
                    val TP = TimePickerDialog(
                        this@FilterSpeedActivity,
                        TimePickerDialog.OnTimeSetListener { view, h, m ->
                            newCalendar.set(Calendar.HOUR_OF_DAY, h)
                            newCalendar.set(Calendar.MINUTE, m)
                            // Date string with URL-encoded spaces
                            mDateFrom = SimpleDateFormat(
                                "dd/MM/yyyy",
                                Locale.US
                            ).format(newCalendar.time) + "%20" +
                                    SimpleDateFormat("hh:mm:ss%20a", Locale.US).format(newCalendar.time)
                            // The button shows the same moment with plain separators, e.g. hour 14
                            // and minute 30 read "02:30:00 PM" after the date and " - ".
                            btnDateFrom.text = SimpleDateFormat(
                                "dd/MM/yyyy",
                                Locale.US
                            ).format(newCalendar.time) + " - " +
                                    SimpleDateFormat("hh:mm:ss a", Locale.US).format(newCalendar.time)
                        },
                        hour,
                        minute,
                        false)
                    TP.show()
                }, year, month, day
            )
            datePickerDialog.show()
        }

        btnDateTo.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                this@FilterSpeedActivity,
                DatePickerDialog.OnDateSetListener { _, year, month, dayofmonth ->
                    val newCalendar = Calendar.getInstance()
                    newCalendar[Calendar.DAY_OF_MONTH] = dayofmonth
                    newCalendar[Calendar.MONTH] = month
                    newCalendar[Calendar.YEAR] = year
                    val TP = TimePickerDialog(
                        this@FilterSpeedActivity,
                        TimePickerDialog.OnTimeSetListener { view, h, m ->
                            newCalendar.set(Calendar.HOUR_OF_DAY, h)
                            newCalendar.set(Calendar.MINUTE, m)
                            // Built like mDateFrom, giving "dd/MM/yyyy%20hh:mm:ss%20a". The "%20"
                            // inside the pattern is copied literally because only letters are
                            // pattern characters.
                            mDateTo = SimpleDateFormat(
                                "dd/MM/yyyy",
                                Locale.US
                            ).format(newCalendar.time) +
                                    "%20" +
                                    SimpleDateFormat("hh:mm:ss%20a", Locale.US).format(newCalendar.time)
                            btnDateTo.text = SimpleDateFormat(
                                "dd/MM/yyyy",
                                Locale.US
                            ).format(newCalendar.time) +
                                    " - " +
                                    SimpleDateFormat("hh:mm:ss a", Locale.US).format(newCalendar.time)
                        },
                        hour,minute,false)
                    TP.show()
                }, year, month, day)
            datePickerDialog.show()

        }

        // No result is awaited here; onResume re-reads shared preferences when this screen comes
        // back to the front.
        selectCar.setOnClickListener {
            val intent = Intent(this, SelectCarActivity::class.java)
            startActivity(intent)
        }
        val btnView = findViewById<Button>(R.id.btnViewReport)
        btnView.setOnClickListener {
            isValid = true
            val prefs = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE);
            // The ID is re-read at click time, so the check uses the current stored value.
            nDeviceID = prefs.getInt("deviceID", 0);
            if (nDeviceID != 0) {
                // A failure here does not skip the speed check, so missing dates together with a
                // bad speed show two toasts.
                if (mDateFrom.isEmpty() || mDateTo.isEmpty()) {
                    isValid = false
                    KCustomToast.infoToast(this, resources.getString(R.string.select_date_fromto), 100)
                }
                val speedMin = findViewById<EditText>(R.id.et_speed)
                // Only a whole number that fits is parsed into mFromSpeed; anything else fails validation.
                if (speedMin.text.toString().toIntOrNull() != null) {
                      // For example, "80" gives 80, while "80.5" or an empty field takes the else
                      // branch.
                      mFromSpeed=Integer.parseInt(speedMin.text.toString())

                } else {
                    isValid = false
                    KCustomToast.infoToast(this, resources.getString(R.string.minSpeed), 100)
                }
            } else {
                isValid = false
                KCustomToast.infoToast(this, resources.getString(R.string.SelectVehicle), 100)
            }
            if (isValid) {
                // The extras are sent only when every check in this click passed, so mFromSpeed
                // holds the value parsed just now.
                val intent = Intent(this, CardSpeedReportActivity::class.java)
                intent.putExtra("mDateFrom", mDateFrom)
                intent.putExtra("mDateTo", mDateTo)
                intent.putExtra("mDeviceID", nDeviceID)
                intent.putExtra("mFromSpeed", mFromSpeed)
                startActivity(intent)
            }

        }
    }

    /**
     * The toolbar up arrow acts like the back key, and returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE);
        nDeviceID = prefs.getInt("deviceID", 0);
        // When no plate is stored, the select-vehicle string is used, so the button reads as a
        // prompt.
        val titleSelect = prefs.getString("plateNumber", this.resources.getString(R.string.SelectVehicle))
        val selectCar = findViewById<Button>(R.id.btnSelectCar)
        selectCar!!.text = titleSelect
        // Read again after the button update, which yields the same stored value.
        nDeviceID = prefs.getInt("deviceID", 0);
    }

    /**
     * Clears the stored vehicle so this screen next starts with none selected; a rotation keeps it.
     * commit() writes synchronously before the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) return
        val sharedPreference = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.remove("deviceID")
        editor.remove("plateNumber")
        editor.commit()
    }
}
