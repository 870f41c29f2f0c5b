/*
 * Fetches the list of available updates from the store service, keeps the entries that
 * AppUpdateFilter passes for this device, and runs a callback when any pending update remains. The
 * two public entry points each launch that check as a coroutine job: one posts a notification and
 * the other sends a broadcast. startToRespondBroadcast stores its target package in a field before
 * the check runs, and sendBroadcast reads it later from that field.
 */
package app.store.checkupdates

import android.content.Context
import android.content.Intent
import app.notification.UpdateNotifier
import app.store.StoreApi
import app.store.download.AppUpdateFilter
import app.ui.ext.isTablet
import app.util.AppLog
import app.util.CoroutineRunner
import kotlinx.coroutines.Job

class CheckUpdatesTask {

    private val client = StoreApi.createService()
    /**
     * A null value makes sendBroadcast choose a launcher package by whether the device is a
     * tablet; the last call on this instance wins.
     */
    private var targetPackage: String? = null

    private fun sendBroadcast(context: Context) {
        Intent("com.briledor.android.tablet.launcher.ACTION_ON_BRILEDOR_UPDATES").apply {
            // Lets the broadcast reach the receiving app even while it is in the stopped state.
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            setPackage(targetPackage ?: when {
                context.isTablet -> "com.briledor.android.tablet.launcher"
                else -> "com.briledor.android.launcher"
            })
            context.sendBroadcast(this)
        }
    }

    suspend fun start(
        context: Context?,
        onNewUpdates: () -> Unit
    ) {
        AppLog.d(TAG, "start: CALL API")
        val response = try {
            // Any failure thrown by the request returns without running onNewUpdates.
            client.fetchUpdates().await()
        } catch (throwable: Throwable) {
            AppLog.e(TAG, "start: FAILURE", throwable)
            // an error occurred, we stop here
            return
        }
        AppLog.d(TAG, "start: SUCCESS context=$context")
        // With a null context the response is fetched and logged but neither filtered nor
        // reported.
        if (context != null) {
            val filtered = AppUpdateFilter.filterAppUpdates(
                context = context,
                apiApps = response.apps
            )
            val hasUpdates = AppUpdateFilter.hasPendingUpdates(filtered)
            AppLog.d(TAG, "start: NEW UPDATES = $hasUpdates")
            if (hasUpdates) {
                onNewUpdates()
            }
        }
    }

    /**
     * The callback does nothing for a null context, though the fetch still runs.
     */
    fun startToPostNotification(context: Context?): Job = CoroutineRunner.launch {
        start(context = context,
            onNewUpdates = {
                context?.let { UpdateNotifier.showNotification(context) }
            })
    }

    fun startToRespondBroadcast(context: Context?, targetPackage: String?): Job = CoroutineRunner.launch {
        this@CheckUpdatesTask.targetPackage = targetPackage
        start(context = context,
            onNewUpdates = {
                context?.let { this@CheckUpdatesTask.sendBroadcast(it) }
            })
    }

    companion object {
        private const val TAG = "CheckUpdatesTask"
    }
}
