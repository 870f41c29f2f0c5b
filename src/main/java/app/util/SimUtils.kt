package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

object SimUtils {

    fun isSimSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /**
     * True when a SIM is in any state other than absent or unknown (e.g. locked or ready).
     */
    fun isSimPresent(context: Context): Boolean {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return false
        val simState = telephonyManager.simState
        return simState != TelephonyManager.SIM_STATE_ABSENT
            && simState != TelephonyManager.SIM_STATE_UNKNOWN
    }
}
