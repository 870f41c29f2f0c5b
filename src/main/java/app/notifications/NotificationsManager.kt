/*
 * Keeps a process-wide, in-memory list of status bar notifications and a list of listeners, and
 * tells the listeners about each addition or removal. Each change updates the list at once, then
 * notifies listeners in a block passed to CoroutineRunner.launch, so a caller can query the new
 * state before any listener has run.
 */
package app.notifications

import android.service.notification.StatusBarNotification
import app.util.CoroutineRunner

object NotificationsManager {

    private val listeners = ArrayList<NotificationListener>()

    private val notifications = ArrayList<StatusBarNotification>()

    fun addListener(listener: NotificationListener) {
        listeners.add(listener)
    }

    /**
     * Duplicates are not checked: adding the same notification twice stores it twice, and a later
     * removal drops both copies.
     */
    fun addStatusBarNotification(notification: StatusBarNotification) {
        notifications.add(notification)
        CoroutineRunner.launch {
            listeners.forEach { it.onNotificationAdded(notification) }
        }
    }

    /**
     * Returns the package's notifications with the oldest postTime first, e.g. postTimes 300 and
     * 100 come back as 100, 300; zero or one match is returned without sorting.
     */
    fun getNotificationsByPackage(
        packageName: String,
    ) : List<StatusBarNotification> {
        val notifications = this.notifications.filter {
            it.packageName == packageName
        }
        if (notifications.size > 1) {
            return notifications.sortedBy { it.postTime }
        }
        return notifications
    }

    fun hasNotifications() = notifications.isNotEmpty()

    fun removeListener(listener: NotificationListener) {
        listeners.remove(listener)
    }

    fun removeStatusBarNotification(notification: StatusBarNotification) {
        // Removal matches on package and id, so another package's notification with the same id
        // stays.
        notifications.removeAll { it.packageName == notification.packageName && it.id == notification.id }
        // Listeners receive the notification passed in, even when no stored entry matched it.
        CoroutineRunner.launch {
            listeners.forEach { it.onNotificationRemoved(notification) }
        }
    }

    interface NotificationListener {

        fun onNotificationAdded(
            notification: StatusBarNotification,
        )

        fun onNotificationRemoved(
            notification: StatusBarNotification,
        )
    }
}
