package zalsatix.com.tracker.ewe.CustomEWE

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object KCustomToast {

    /**
     * Shows the message near the bottom of the screen, yOffset pixels above it.
     */
    fun infoToast(context: Context, message: String, yOffset: Int) {
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
        toast.show()
    }

    fun toastMsg(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
