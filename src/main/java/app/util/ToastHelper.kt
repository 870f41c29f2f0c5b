package app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

object ToastHelper {

    /**
     * Shows msg as a toast on the main thread, posting to it when called from another thread. A
     * null context or a null or blank message shows nothing.
     */
    fun show(context: Context?, msg: String?, iconRes: Int? = null, duration: Int = Toast.LENGTH_SHORT) {
        if (context == null || msg.isNullOrBlank()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(context, msg, iconRes, duration)
        } else {
            Handler(Looper.getMainLooper()).post { showNow(context, msg, iconRes, duration) }
        }
    }

    @Suppress("DEPRECATION")
    private fun showNow(context: Context, msg: String, iconRes: Int?, duration: Int) {
        val toast = Toast.makeText(context.applicationContext ?: context, msg, duration)
        // The icon goes left of the text. Text toasts have no view from Android 11 on, so there
        // the icon is skipped.
        if (iconRes != null) {
            toast.view?.findViewById<TextView>(android.R.id.message)
                ?.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        }
        toast.show()
    }
}
