/*
 * Reports whether the device is online from the connectivity service's active network.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * True when the active network is connected; needs ACCESS_NETWORK_STATE.
     */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        // No active network gives null, which is not equal to true, so the result is false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
