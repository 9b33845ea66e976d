/*
 * Shows a static contact screen whose action bar has a title and an up arrow.
 */
package zalsatix.com.tracker.ewe.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import zalsatix.com.tracker.ewe.R

class ContactUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        val actionBar = supportActionBar
        actionBar!!.title = getString(R.string.contact_us)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as Back, which finishes this screen.
        onBackPressed()
        return true
    }
}
