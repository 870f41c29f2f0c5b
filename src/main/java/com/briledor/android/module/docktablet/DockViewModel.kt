/*
 * View model behind the dock. It holds three LiveData streams (dock actions, device info and badge
 * state) and fills them from an actions loader, the device info observer and the notification
 * manager. Lifecycle-annotated methods drive it once observeLifecycle attaches it. Create loads
 * actions and registers for device info; resume registers for notifications and refreshes both
 * badges and device info; pause and destroy undo the registrations. Volume changes are written
 * straight through to the device info manager.
 */
package com.briledor.android.module.docktablet

import android.app.Application
import android.service.notification.StatusBarNotification
import androidx.annotation.DrawableRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.briledor.android.library.utils.BaseAndroidViewModel
import app.device.info.DeviceInfoObserver
import app.device.info.manager.DeviceInfoManager
import app.device.info.manager.DeviceInfoViewData
import app.util.setLiveValue
import com.briledor.android.module.docktablet.dockactions.DockAction
import com.briledor.android.module.docktablet.dockactions.DockActionsLoader
import app.notifications.NotificationsManager

class DockViewModel(
        app: Application
) : BaseAndroidViewModel(app),
        DeviceInfoManager.DeviceInfoManagerListener,
        NotificationsManager.NotificationListener {

    /**
     * Both badge kinds share one LiveData, so an observer must branch on the subtype.
     */
    sealed class NotificationBadge {

        /**
         * The defaults describe a visible badge; the dock fragment still hides one whose drawable
         * is null.
         */
        data class UpdateEmailNotificationBadge(@DrawableRes val drawableRes: Int? = null,
                                                val isVisible: Boolean = true
        ) : NotificationBadge()

        data class UpdateNotificationBadge(val isVisible: Boolean = true) : NotificationBadge()
    }

    val actionsData =
            MutableLiveData<Array<DockAction>>()
    val deviceInfoData =
            MutableLiveData<DeviceInfoViewData>()
    val badgeData =
            MutableLiveData<NotificationBadge>()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun loadDockActions() {
        // Only a successful result is published; on failure actionsData keeps its earlier value or
        // stays empty.
        DockActionsLoader.loadActions(requireApplication()) { result ->
            result.onSuccess { actions ->
                actionsData.setLiveValue(actions)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun registerDeviceInfoListener() {
        DeviceInfoObserver.registerListener(requireApplication(), this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun registerNotifications() {
        NotificationsManager.addListener(this)
        // The listener is removed while paused, so both badges are recomputed from the manager on
        // every resume.
        badgeData.setLiveValue(NotificationBadge.UpdateNotificationBadge(NotificationsManager.hasNotifications()))
        updateEmailBadge()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun unregisterDeviceInfoListener() {
        DeviceInfoObserver.unregisterListener(requireApplication(), this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun unregisterNotifications() {
        NotificationsManager.removeListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun updateDeviceInfo() {
        // Takes a full snapshot on each resume, in addition to the updates pushed to the listener
        // registered on create.
        deviceInfoData.setLiveValue(DeviceInfoObserver.manager.loadDeviceInfo(requireApplication()))
    }

    fun updateEmailBadge() {
        // Only the first notification from the email package counts. For example, EXTRA_TYPE
        // "TYPE_SENDING_FAILED" gives the error drawable, and any other value or no value gives
        // the info drawable. With no notification at all, the badge is hidden.
        NotificationsManager.getNotificationsByPackage("com.briledor.android.email").firstOrNull()?.let {
            val notification = it.notification
            val extras = notification.extras
            val type = extras.getString("EXTRA_TYPE")
            if (type == "TYPE_AUTHENTICATION_FAILED" || type == "TYPE_SENDING_FAILED") {
                badgeData.setLiveValue(NotificationBadge.UpdateEmailNotificationBadge(R.drawable.dock_tablet_ic_notification_badge_error))
            } else {
                badgeData.setLiveValue(NotificationBadge.UpdateEmailNotificationBadge(R.drawable.dock_tablet_ic_notification_badge_info))
            }

        } ?: badgeData.setLiveValue(NotificationBadge.UpdateEmailNotificationBadge(isVisible = false))
    }

    /**
     * Each non-null argument sets one stream's volume and nulls leave a stream untouched;
     * applyDeviceSettings(alarm = 5) changes only the alarm volume.
     */
    fun applyDeviceSettings(
            music: Int? = null,
            alarm: Int? = null,
            notification: Int? = null
    ) {
        music?.let { DeviceInfoObserver.manager.setMusicVolume(this.requireApplication(), it) }
        alarm?.let { DeviceInfoObserver.manager.setAlarmVolume(this.requireApplication(), it) }
        notification?.let { DeviceInfoObserver.manager.setNotificationVolume(this.requireApplication(), it) }
    }

    override fun onDeviceInfoUpdated(deviceInfoViewData: DeviceInfoViewData) {
        deviceInfoData.setLiveValue(deviceInfoViewData)
    }

    /**
     * A reset carries no data, so the full state is reloaded from the manager.
     */
    override fun onDeviceInfoReset() {
        deviceInfoData.setLiveValue(DeviceInfoObserver.manager.loadDeviceInfo(requireApplication()))
    }

    /**
     * Both callbacks ignore the passed notification and recompute both badges from the manager's
     * current state.
     */
    override fun onNotificationAdded(statusBarNotification: StatusBarNotification) {
        badgeData.setLiveValue(NotificationBadge.UpdateNotificationBadge(NotificationsManager.hasNotifications()))
        updateEmailBadge()
    }

    override fun onNotificationRemoved(statusBarNotification: StatusBarNotification) {
        badgeData.setLiveValue(NotificationBadge.UpdateNotificationBadge(NotificationsManager.hasNotifications()))
        updateEmailBadge()
    }
}
