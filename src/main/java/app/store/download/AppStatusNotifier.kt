package app.store.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ui.ext.getString
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.internal.R
import e.h.e.h_2

class AppStatusNotifier {
    companion object {
        /**
         * A single fixed id means every status replaces the previous notification, and
         * cancelNotification removes it.
         */
        private const val NOTIFICATION_ID = 952

        fun cancelNotification(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                cancel(NOTIFICATION_ID)
            }
        }

        fun createChannel(
            context: Context,
            channelId: String,
            channelName: String,
            channelDescription: String
        ) {
            // Channels exist only from O on. Creating a channel that already exists changes
            // nothing but its name and description, so calling this every time is harmless.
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
         * Kept in the companion, so they are shared by every caller for the life of the process.
         */
        private var lastTitle: String? = null
        private var lastText: String? = null

        fun showStatusNotification(
            context: Context,
            title: String? = null,
            titleRes: Int? = null,
            text: String? = null,
            textRes: Int? = null
        ) {
            val channelId = "briledor-store"

            createChannel(
                context,
                channelId,
                "App status",
                "Notifications about app status (downloading apps in background, install update ...)"
            )

            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, StoreActivity::class.java),
                    0
                )

            // An explicit string wins over a resource id. With neither, an empty string is used.
            val title = title ?: titleRes?.let { getString(context, it) } ?: ""
            val text = text ?: textRes?.let { getString(context, it) } ?: ""

            // Identical content is not posted again.
            if (title == lastTitle && text == lastText) {
                return
            }

            lastTitle = title
            lastText = text

            val notification = h_2.e_2(context, channelId).apply {
                v(R.drawable.ic_notification_update)
                k(title)
                j(text)
                // Passed true, along with a tap target that opens StoreActivity.
                s(true)
                i(pendingIntent)
            }.b()

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                notify(NOTIFICATION_ID, notification)
            }
        }
    }
}
