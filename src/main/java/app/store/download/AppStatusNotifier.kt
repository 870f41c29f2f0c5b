/*
 * Posts one ongoing, low-importance status notification and removes it on demand. showStatus makes
 * sure the channel exists, then resolves the title and text from a literal or a string resource.
 * It posts nothing when both match the last pair shown. cancel removes the notification and clears
 * that remembered pair, so the next status is posted again. The remembered pair lives in the
 * companion object, so every caller in the process shares it.
 */
package app.store.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.ui.ext.getString
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.internal.R

class AppStatusNotifier {
    companion object {
        /**
         * A single fixed id means every status replaces the previous notification, and
         * cancel removes it.
         */
        private const val NOTIFICATION_ID = 952

        fun cancel(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                cancel(NOTIFICATION_ID)
            }
            // Nothing is shown any more, so the next status is posted even if it repeats the last.
            lastTitle = null
            lastText = null
        }

        fun createChannel(
            context: Context,
            channelId: String,
            channelName: String,
            channelDescription: String
        ) {
            // Channels exist only from Android O; on older versions NotificationCompat ignores the
            // channel id. Creating a channel whose id already exists does not add a second one, so
            // calling this on every showStatus is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = channelDescription
                }

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * These hold the resolved strings, not the arguments. A call with titleRes and a later
         * call with the same text passed as title therefore count as the same status.
         */
        private var lastTitle: String? = null
        private var lastText: String? = null

        fun showStatus(
            context: Context,
            title: String? = null,
            titleRes: Int? = null,
            message: String? = null,
            messageRes: Int? = null
        ) {
            val channelId = "briledor-store"

            createChannel(
                context,
                channelId,
                "App status",
                "Notifications about app status (downloading apps in background, install update ...)"
            )

            // Request code 0 and an Intent for the same activity are used on every call, so each
            // status targets the same activity.
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, StoreActivity::class.java),
                    0
                )

            // A literal wins over a resource, and the result is the empty string when both are
            // null. For example, title=null with titleRes set gives that resource's text, and
            // neither set gives "".
            val title = title ?: titleRes?.let { getString(context, it) } ?: ""
            val text = message ?: messageRes?.let { getString(context, it) } ?: ""

            // An unchanged status returns here before anything is built, so repeated calls with
            // the same text do not re-post the notification.
            if (title == lastTitle && text == lastText) {
                return
            }

            lastTitle = title
            lastText = text

            val notification = NotificationCompat.Builder(context, channelId).apply {
                setSmallIcon(R.drawable.ic_notification_update)
                setContentTitle(title)
                setContentText(text)
                // Ongoing while the service works, along with a tap target that opens StoreActivity.
                setOngoing(true)
                setContentIntent(pendingIntent)
            }.build()

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                notify(NOTIFICATION_ID, notification)
            }
        }
    }
}
