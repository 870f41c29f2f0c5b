/*
 * Constraint-layout dock that inflates five action items and one controls item. It registers
 * itself as the listener of each item and relays every click to a single DockListener. The host
 * supplies actions through setActions and device info through showDeviceInfo.
 */
package com.briledor.android.module.docktablet

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.ext.setPadding
import app.util.PlatformCheck
import com.briledor.android.module.docktablet.actions.ActionDockItemView
import com.briledor.android.module.docktablet.controls.ControlsDockItemView
import app.device.info.manager.DeviceInfoViewData
import com.briledor.android.module.docktablet.dockactions.DockAction

class DockView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ActionDockItemView.OnActionClickListener, ControlsDockItemView.Listener {

    /**
     * Extends the controls listener so that one host receives both control clicks and action
     * selections; DockView implements the controls listener only to relay those clicks.
     */
    interface DockListener : ControlsDockItemView.Listener {

        fun onActionSelected(action: DockAction)
    }

    /**
     * Null until the host sets it; clicks before then are dropped.
     */
    var listener: DockListener? = null

    init {
        inflate(context, R.layout.dock_tablet_view_dock, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.controlsDockBackground))


        setPadding(top = context.resources.getDimensionPixelSize(R.dimen.default_padding_x0_25))
        // On tablets the controls item takes a fixed share of the dock
        if (PlatformCheck.isTablet(context)) {
            (findViewById<ViewGroup>(R.id.dockControlsDockItemView).layoutParams as? ConstraintLayout.LayoutParams)?.matchConstraintPercentWidth = .55F
        }
        // These assignments must follow inflate, because the item views exist only once the layout
        // has been added to this view.
        findViewById<ControlsDockItemView>(R.id.dockControlsDockItemView).listener = this
        findViewById<ActionDockItemView>(R.id.dockHomeActionDockItemView).listener = this
        findViewById<ActionDockItemView>(R.id.dockMailsActionDockItemView).listener = this
        findViewById<ActionDockItemView>(R.id.dockInternetDockItemView).listener = this
        findViewById<ActionDockItemView>(R.id.dockPhotosDockItemView).listener = this
        findViewById<ActionDockItemView>(R.id.dockContactsDockItemView).listener = this
    }

    /**
     * Device info goes only to the controls item.
     */
    fun showDeviceInfo(deviceInfoViewData: DeviceInfoViewData) {
        findViewById<ControlsDockItemView>(R.id.dockControlsDockItemView).bindDeviceInfo(deviceInfoViewData)
    }

    /**
     * The clicked item view is ignored; only its DockAction is passed on.
     */
    override fun onActionClick(actionDockItemView: ActionDockItemView, action: DockAction) {
        listener?.onActionSelected(action)
    }

    override fun onHelpClicked() {
        listener?.onHelpClicked()
    }

    override fun onBatteryClicked() {
        listener?.onBatteryClicked()
    }

    override fun onClockClicked() {
        listener?.onClockClicked()
    }

    override fun onWifiClicked() {
        listener?.onWifiClicked()
    }

    override fun onVolumeClicked() {
        listener?.onVolumeClicked()
    }

    override fun onNotificationsClicked() {
        listener?.onNotificationsClicked()
    }

    fun setActions(actions: Array<DockAction>) {
        // An array that is not exactly five long is ignored, and the items keep their previous
        // actions. Positions map as 0 home, 1 mails, 2 internet, 3 photos and 4 contacts; only the
        // last item is rounded.
        if (actions.size == 5) {
            findViewById<ActionDockItemView>(R.id.dockHomeActionDockItemView).dockAction = actions[0]
            findViewById<ActionDockItemView>(R.id.dockMailsActionDockItemView).dockAction = actions[1]
            findViewById<ActionDockItemView>(R.id.dockInternetDockItemView).dockAction = actions[2]
            findViewById<ActionDockItemView>(R.id.dockPhotosDockItemView).dockAction = actions[3]
            findViewById<ActionDockItemView>(R.id.dockContactsDockItemView).apply {
                dockAction = actions[4]
                rounded = true
            }
        }
    }
}
