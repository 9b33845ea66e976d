/*
 * Collects a vehicle and a from/to date-time range, then opens either the trips report or the
 * distances report with them. The ReportType extra decides which of the two view buttons stays
 * visible. Each date button runs a date picker followed by a time picker and stores an encoded
 * string in mDateFrom or mDateTo. The vehicle comes from shared preferences under deviceID and
 * plateNumber, which onResume and validInput read again. validInput gates both report buttons and
 * adds the range and device id as extras only on success, and onDestroy removes the stored vehicle
 * unless the activity is being recreated for a configuration change.
 */
package zalsatix.com.tracker.ewe

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker

import zalsatix.com.tracker.ewe.CustomEWE.KCustomToast
import zalsatix.com.tracker.ewe.activities.CardDistancesReportActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FilterTripsActivity : AppCompatActivity() {
    var isValid:Boolean = false
    var nDeviceID = 0
    private var mDateFrom = ""
    private var mDateTo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_trips)
        val actionBar = supportActionBar
        actionBar!!.setTitle( getString(R.string.report_trip))
        actionBar.setDisplayHomeAsUpEnabled(true)

        val fromDate = findViewById<Button>(R.id.btnDateFrom)
        val todate = findViewById<Button>(R.id.btnDateTo)
        val btnselectCar = findViewById<Button>(R.id.btnSelectCar)
        // These values are captured once here, so each picker opens at the date and time when the
        // screen was created, not when the button is tapped.
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val monthOfYear = cal.get(Calendar.MONTH)
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)

        // Any value other than trips or distances keeps both view buttons visible and leaves the
        // trip title set above.
        var mReportType: String = intent.getStringExtra("ReportType");
        if (mReportType == "trips") {
            findViewById<Button>(R.id.btnViewDistanceReport).visibility = Button.GONE
            actionBar.title = getString(R.string.report_trip);

        } else if (mReportType == "distances") {
            findViewById<Button>(R.id.btnViewReport).visibility = Button.GONE
            actionBar.title = getString(R.string.report_distance);

        }


        fromDate.setOnClickListener {

            val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    // The calendar starts from the current moment and only the date, hour and
                    // minute are set, so the seconds in the stored value are those current when
                    // the date was picked.
                    val myCal = Calendar.getInstance()
                    myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    myCal.set(Calendar.MONTH, monthOfYear)
                    myCal.set(Calendar.YEAR, year)

                    val timeSetListener = object :TimePickerDialog.OnTimeSetListener {

                        override fun onTimeSet(view:TimePicker?, hourOfDay:Int, minute:Int) {
                            myCal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            myCal.set(Calendar.MINUTE, minute)

                            // Spaces in the stored value are already encoded as %20
                            var dateformat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                            val nFormatDate = dateformat.format(myCal.time)
                            var timeFormat = SimpleDateFormat("hh:mm:ss%20a", Locale.US)
                            val nFormatTime: String =  timeFormat.format(myCal.time)

                            // The stored form is dd/MM/yyyy%20hh:mm:ss%20a on a 12-hour clock, so
                            // picking 14:07 gives a time part of 02:07:ss%20PM, where ss is the
                            // leftover seconds. The value stays empty until a time is chosen,
                            // which validInput treats as not set, and cancelling the time picker
                            // keeps any earlier value.
                            mDateFrom = nFormatDate + "%20" + nFormatTime

                            var shownTimeFormat = SimpleDateFormat("hh:mm:ss a", Locale.US)
                            val shownTime: String =  shownTimeFormat.format(myCal.time)

                            // The button label uses a real space before AM/PM and a dash between
                            // date and time, unlike the encoded value.
                            fromDate.text = nFormatDate + " - " + shownTime


                        }
                    }
                    // Passing false asks for a 12-hour picker, which matches the hh and a fields
                    // used in formatting.
                    TimePickerDialog(this@FilterTripsActivity, timeSetListener, hour, minute, false).show()




                }
            }, year, monthOfYear, dayOfMonth)
            datePickerDialog.show()

        }

        todate.setOnClickListener {

            val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    val myCal = Calendar.getInstance()
                    myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    myCal.set(Calendar.MONTH, monthOfYear)
                    myCal.set(Calendar.YEAR, year)

                    val timeSetListener = object :TimePickerDialog.OnTimeSetListener {

                        override fun onTimeSet(view:TimePicker?, hourOfDay:Int, minute:Int) {
                            myCal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            myCal.set(Calendar.MINUTE, minute)

                            // Spaces in the stored value are already encoded as %20
                            var dateformat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                            val nFormatDate = dateformat.format(myCal.time)
                            var timeFormat = SimpleDateFormat("hh:mm:ss%20a", Locale.US)
                            val nFormatTime: String =  timeFormat.format(myCal.time)


                            // This uses the same encoding as the from value, so both extras share
                            // one format.
                            mDateTo = nFormatDate + "%20" + nFormatTime

                            var shownTimeFormat = SimpleDateFormat("hh:mm:ss a", Locale.US)
                            val shownTime: String =  shownTimeFormat.format(myCal.time)

                            todate.text =  nFormatDate + " - " + shownTime


                        }
                    }
                    TimePickerDialog(this@FilterTripsActivity, timeSetListener, hour, minute, false).show()
                }
            }, year, monthOfYear, dayOfMonth)
            datePickerDialog.show()

        }

        // This only opens the chooser. The selection is picked up from shared preferences when
        // onResume runs on return.
        btnselectCar.setOnClickListener {

            val intent = Intent(this, SelectCarActivity::class.java)
            startActivity(intent)
        }



        findViewById<Button>(R.id.btnViewReport).setOnClickListener {

            val intent = Intent(this, TripsResultActivity::class.java)

            // The extras are added inside validInput, so the intent is started only after they are
            // in place.
            if (validInput(intent)) {
                startActivity(intent)
            }
        }

        findViewById<Button>(R.id.btnViewDistanceReport).setOnClickListener {

            val  intent = Intent(this, CardDistancesReportActivity::class.java)

            if (validInput(intent)) {

                startActivity(intent)
            }
        }


    }

    /**
     * The vehicle is checked before the dates, so with neither set only the vehicle message
     * appears. A deviceID of 0, which is the default when the key is absent, means no vehicle is
     * selected.
     */
    private fun validInput(intent: Intent):Boolean {
        isValid = false
        val sharedPreferences = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE)
        this.nDeviceID = sharedPreferences.getInt("deviceID", 0)
        if (this.nDeviceID != 0) {
            if (mDateFrom.isNotEmpty() && mDateTo.isNotEmpty()) {
                isValid = true
            } else {
                val sMsg = resources.getString(R.string.select_date_fromto)
                KCustomToast.infoToast(this, sMsg, 100)
            }

        } else {
            isValid = false
            val sMsg = resources.getString(R.string.SelectVehicle)
            KCustomToast.infoToast(this, sMsg, 100)
        }

        // Extras go in only when the input is valid, and the caller starts the activity only then,
        // so the report screens receive all three keys together.
        if (isValid) {
            intent.putExtra("mDateFrom", mDateFrom)
            intent.putExtra("mDateTo", mDateTo)
            intent.putExtra("mDeviceID", nDeviceID)
        }

        return isValid
    }


    override fun onSupportNavigateUp(): Boolean {
        // The action bar up arrow behaves like back, and returning true marks the event as
        // handled.
        onBackPressed()
        return true
    }
    override fun onResume() {
        super.onResume()

        val sharedPreferences = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE)
        this.nDeviceID = sharedPreferences.getInt("deviceID", 0)


        // Falls back to the SelectVehicle text when no plate is stored, so the button doubles as
        // the prompt.
        val sPlateNumber = sharedPreferences.getString("plateNumber", resources.getString(R.string.SelectVehicle))
        findViewById<Button>(R.id.btnSelectCar).text = sPlateNumber
        nDeviceID = sharedPreferences.getInt("deviceID", 0)

    }


    override fun onDestroy() {
        super.onDestroy()
        // Clears the selection so the next opening starts with no vehicle; a rotation keeps it.
        // commit writes synchronously before returning.
        if (isChangingConfigurations) return
        // Removes the same two keys that onResume and validInput read, so they then see 0 and the
        // default label.
        val editor = getSharedPreferences("EWE_SHARE_APP", Context.MODE_PRIVATE).edit()
        editor.remove("deviceID")
        editor.remove("plateNumber")
        editor.commit()
    }

}
