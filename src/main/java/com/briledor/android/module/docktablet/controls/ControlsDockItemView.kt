/*
 * Forwards taps on the clock, help, wifi, volume, battery and notification views to one Listener,
 * and redraws the status icons from DeviceInfoViewData. bindDeviceInfo is the combined refresh: it
 * updates the battery view, then the wifi icon, then the volume icon. The notifications icon is
 * updated only through updateNotificationsIcon. Every update looks its view up by id on each call,
 * so none of the child views are held in fields.
 */
package com.briledor.android.module.docktablet.controls

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextClock
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.shared.android.module.dock.R
import app.device.info.manager.DeviceInfoViewData
import com.briledor.android.library.ui.views.BatteryView

class ControlsDockItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)
{
    interface Listener
    {
        fun onClockClicked()

        fun onHelpClicked()

        fun onWifiClicked()

        fun onVolumeClicked()

        fun onBatteryClicked()

        fun onNotificationsClicked()
    }

    /**
     * While this is null, taps on any control are ignored.
     */
    var listener: Listener? = null

    init
    {
        View.inflate(context, R.layout.dock_tablet_view_controls, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.controlsDockBackground))

        findViewById<TextClock>(R.id.dockControlsTextClock).setOnClickListener()
        {
            listener?.onClockClicked()
        }

        findViewById<ImageView>(R.id.dockControlsHelpImageView).setOnClickListener()
        {
            listener?.onHelpClicked()
        }

        findViewById<ImageView>(R.id.dockControlsWifiImageView).setOnClickListener()
        {
            listener?.onWifiClicked()
        }

        findViewById<ImageView>(R.id.dockControlsVolumeImageView).setOnClickListener()
        {
            listener?.onVolumeClicked()
        }

        findViewById<BatteryView>(R.id.dockControlsBatteryView).setOnClickListener()
        {
            listener?.onBatteryClicked()
        }

        findViewById<ImageView>(R.id.dockControlsNotificationsImageView).setOnClickListener()
        {
            listener?.onNotificationsClicked()
        }
    }

    fun updateNotificationsIcon(hasNotifications: Boolean)
    {
        with (findViewById<ImageView>(R.id.dockControlsNotificationsImageView))
        {
            val iconTintColor = if (hasNotifications)
                ContextCompat.getColor(this@ControlsDockItemView.context, R.color.backgroundLight)
            else
                ContextCompat.getColor(this@ControlsDockItemView.context, R.color.backgroundLight)

            // The colour is wrapped as a single-state list, so the same tint applies whatever the
            // view's state.
            imageTintList = ColorStateList.valueOf(iconTintColor)
        }
    }

    fun updateVolumeIcon(deviceInfoViewData: DeviceInfoViewData)
    {
        // A music step of zero always shows the muted icon, whatever the step count is.
        val volumeIcon = if (deviceInfoViewData.musicStep == 0)
        {
            R.drawable.ic_volume_off_white_48dp
        }
        else
        {
            // The threshold is half the music step count, or 10 when that is null, using
            // integer division. With null: steps 1..5 show volume down and 6 and up show volume
            // up. With 15 steps the threshold is 7.
            if (deviceInfoViewData.musicStep <= (deviceInfoViewData.musicSteps ?: 10) / 2) R.drawable.ic_volume_down_white_48dp else R.drawable.ic_volume_up_white_48dp
        }

        findViewById<ImageView>(R.id.dockControlsVolumeImageView).setImageResource(volumeIcon)
    }

    fun updateWifiIcon(deviceInfoViewData: DeviceInfoViewData)
    {
        // Levels 0 to 4 map to the matching bar icons. Any other value, such as 5 or -1, shows the
        // wifi-off icon.
        val wifiLevelIcon = when (deviceInfoViewData.wifiLevel)
        {
            1 -> R.drawable.ic_signal_wifi_1_bar_white_48dp
            2 -> R.drawable.ic_signal_wifi_2_bar_white_48dp
            3 -> R.drawable.ic_signal_wifi_3_bar_white_48dp
            4 -> R.drawable.ic_signal_wifi_4_bar_white_48dp
            0 -> R.drawable.ic_signal_wifi_0_bar_white_48dp
            else -> R.drawable.ic_signal_wifi_off_white_48dp
        }

        findViewById<ImageView>(R.id.dockControlsWifiImageView).setImageResource(wifiLevelIcon)
    }

    fun bindDeviceInfo(deviceInfoViewData: DeviceInfoViewData)
    {
        // Passes the battery percentage and the charging flag straight to BatteryView.
        findViewById<BatteryView>(R.id.dockControlsBatteryView).updateState(deviceInfoViewData.batteryPercent, deviceInfoViewData.charging)

        updateWifiIcon(deviceInfoViewData)

        updateVolumeIcon(deviceInfoViewData)
    }
}
