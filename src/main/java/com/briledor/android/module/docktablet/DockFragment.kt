/*
 * Hosts the dock. It builds a DockViewModel, observes its actions, device info and badge LiveData,
 * and pushes each into the DockView. Dock clicks become analytics events and launches of settings,
 * alarms, a browser page or apps. Volume changes from the lazily built VolumeDialog go back
 * through the view model to the device. The view model is attached to this fragment's lifecycle in
 * onCreate, so its annotated handlers load data on create and resume and unregister on pause and
 * destroy.
 */
package com.briledor.android.module.docktablet

import android.content.Intent
import android.os.Bundle
import android.provider.AlarmClock
import android.view.View
import androidx.core.view.get
import com.briledor.android.library.components.fragments.BriledorFragment
import app.ui.ext.show
import app.util.AppUtils
import app.util.ToastHelper
import app.util.analytics.Analytics
import com.briledor.android.module.docktablet.actions.ActionDockItemView
import com.briledor.android.module.docktablet.controls.ControlsDockItemView
import com.briledor.android.module.docktablet.dialogs.VolumeDialog
import com.briledor.android.module.docktablet.dockactions.DockAction
import com.briledor.android.module.docktablet.volume.VolumeControlsView

class DockFragment : BriledorFragment(), DockView.DockListener, VolumeControlsView.VolumeListener {

    private lateinit var viewModel: DockViewModel

    private var volumeDialog: VolumeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is constructed directly, giving one instance per fragment instance.
        // observeLifecycle must be called here because all of its loading and registering is
        // triggered by lifecycle events.
        viewModel = DockViewModel(requireActivity().application).apply {
            observeLifecycle(lifecycle)
            // LiveData delivers to this fragment only while it is at least STARTED, so
            // onViewCreated has already run; the safe call still covers a missing root or a child
            // that is not a DockView.
            actionsData.observe(this@DockFragment) { actions ->
                findDockView()?.setActions(actions)
            }
            // Device info reaches both the volume dialog, when one exists, and the dock's controls
            // item.
            deviceInfoData.observe(this@DockFragment) { deviceInfo ->
                volumeDialog?.volumeControls?.bindDeviceInfo(deviceInfo)
                findDockView()?.showDeviceInfo(deviceInfo)
            }
            badgeData.observe(this@DockFragment) { badgeState ->
                applyNotificationState(badgeState)
            }
        }
    }

    override fun getFragmentConfig(): Config =
            Config(R.layout.dock_tablet_fragment_dock)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findDockView()?.listener = this
    }

    /**
     * Takes the first child of rootLayout and yields null when there is no root or that child is
     * not a DockView.
     */
    private fun findDockView(): DockView? =
            rootLayout?.get(0) as? DockView

    private fun applyNotificationState(state: DockViewModel.NotificationBadge) {
        when (state) {
            is DockViewModel.NotificationBadge.UpdateNotificationBadge -> requireView()
                    .findViewById<ControlsDockItemView>(R.id.dockControlsDockItemView)
                    .updateNotificationsIcon(state.isVisible)
            is DockViewModel.NotificationBadge.UpdateEmailNotificationBadge -> with(state) {
                // The mail badge is drawn only when it is visible and has a drawable;
                // UpdateEmailNotificationBadge(isVisible = false), or one without a drawable,
                // hides it.
                if (isVisible && drawableRes != null)
                    requireView().findViewById<ActionDockItemView>(R.id.dockMailsActionDockItemView)
                            .setNotificationBadgeBackground(drawableRes)
                else
                    requireView().findViewById<ActionDockItemView>(R.id.dockMailsActionDockItemView)
                            .hideNotificationBadge()
            }
        }
    }

    override fun onHelpClicked() {
        Analytics.logEvent(context, "start_dock_briledor_help")
        context?.let { AppUtils.openUrlInBrowser(it, "https://www.vendor.example/link/vendor/smartphone-tutorials") }
    }

    override fun onBatteryClicked() {
        Analytics.logEvent(context, "start_dock_battery")
        context?.let { AppUtils.openSettings(it) }
    }

    override fun onClockClicked() {
        Analytics.logEvent(context, "start_dock_clock")
        context?.let { AppUtils.startActionView(it, AlarmClock.ACTION_SHOW_ALARMS) }
    }

    /**
     * Each volume callback passes one named argument and leaves the other two null, so
     * applyDeviceSettings changes only that stream.
     */
    override fun onAlarmVolumeChanged(volume: Int) {
        viewModel.applyDeviceSettings(alarm = volume)
    }

    override fun onMusicVolumeChanged(volume: Int) {
        viewModel.applyDeviceSettings(music = volume)
    }

    override fun onWifiClicked() {
        Analytics.logEvent(context, "start_dock_wifi")
        context?.let { AppUtils.openWifiSettings(it) }
    }

    override fun onActionSelected(action: DockAction) {
        // When the fragment has no context, the selection is dropped without calling prepare.
        context?.let { context ->
            action.prepare(context)
            // setPackage limits resolution of this ACTION_MAIN intent to the action's package.
            val launchIntent = Intent(Intent.ACTION_MAIN)
            launchIntent.setPackage(action.packageName)
            // Fall back to the action's intent, then to the home screen
            if (!AppUtils.startIntent(context, launchIntent)) {
                // Reached only when the package intent could not start; a notice is shown when the
                // action's intentAction works instead.
                if (AppUtils.startAction(context, action.intentAction)) {
                    show(this@DockFragment.context, "Deprecated launch mode")
                } else {
                    ToastHelper.show(context, context.getString(R.string.dock_tablet_error_cannot_start_action))
                    // Home category plus FLAG_ACTIVITY_NEW_TASK; whether this last start succeeds
                    // is not checked.
                    with(Intent(Intent.ACTION_MAIN)) {
                        addCategory(Intent.CATEGORY_HOME)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        AppUtils.startIntent(context, this)
                    }
                }
            }
        }
    }

    override fun onVolumeClicked() {
        // The dialog is built once and reused. If the fragment has no context, it stays null and
        // the following calls do nothing.
        if (volumeDialog == null) {
            volumeDialog = context?.let { VolumeDialog(it) }
        }
        volumeDialog?.show()
        // Binding the latest snapshot on every open covers a dialog created after the last device
        // info update, which the observer could not reach.
        viewModel.deviceInfoData.value?.let {
            volumeDialog?.bindDeviceInfo(it)
        }
        volumeDialog?.volumeListener = this
        Analytics.logEvent(context, "start_dock_volume_dialog")
    }

    override fun onDestroyView() {
        // The dialog holds the activity's window, so it goes with the view.
        volumeDialog?.dismiss()
        // Clearing the field makes the next onVolumeClicked build a fresh dialog.
        volumeDialog = null
        super.onDestroyView()
    }

    override fun onNotificationVolumeChanged(volume: Int) {
        viewModel.applyDeviceSettings(notification = volume)
    }

    override fun onNotificationsClicked() {
        Analytics.logEvent(context, "start_dock_status_bar")
        context?.let { AppUtils.openNotificationPanel(it) }
    }
}
