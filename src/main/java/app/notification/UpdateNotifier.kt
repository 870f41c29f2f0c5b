/*
 * Posts and removes one "updates available" notification that opens the store screen when tapped.
 * showNotification first calls createChannel, so on Android O and later the channel under
 * CHANNEL_ID exists before anything is posted to it. Every post and cancel uses
 * NOTIFICATION_ID_UPDATES, so a new post replaces the one already shown and cancelNotification
 * removes it.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.ui.ext.string
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.internal.R

object UpdateNotifier {

    const val CHANNEL_ID = "default"
    const val CHANNEL_NAME = "Default"
    /**
     * Shared id for posting and cancelling, so at most one of these notifications from this object
     * is shown at a time.
     */
    const val NOTIFICATION_ID_UPDATES = 506

    fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_UPDATES)
    }

    fun createChannel(context: Context) {
        // Channels exist only from Android O; on older versions this method does nothing and the
        // builder's priority applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = CHANNEL_NAME
            val descriptionText = "Default channel for common Sample Store notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = NotificationManagerCompat.from(context)

            // Creating only when absent stops each showNotification call from registering the
            // channel again.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Show update notification
     */
    fun showNotification(context: Context) {
        // create notification channel
        createChannel(context)

        // show default store intent
        val intent = Intent(context, StoreActivity::class.java).apply {
            // Starts the store activity as the root of a fresh task, clearing whatever that task
            // held before.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setContentTitle(context.string(R.string.store_app_notification_updates_available_title))
        builder.setContentText(context.string(R.string.store_app_notification_updates_available_desc))
        builder.setSmallIcon(R.drawable.ic_notification_updates_available)
        builder.setContentIntent(pendingIntent)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATES, builder.build())
    }

}
