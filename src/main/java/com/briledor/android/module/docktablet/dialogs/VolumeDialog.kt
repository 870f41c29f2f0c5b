package com.briledor.android.module.docktablet.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import app.device.info.manager.DeviceInfoViewData
import com.briledor.android.module.docktablet.volume.VolumeControlsView

/**
 * Untitled dialog holding one volume panel; a touch outside dismisses it.
 */
class VolumeDialog(context: Context) : Dialog(context) {

    val volumeControls: VolumeControlsView = VolumeControlsView(context)

    /**
     * Stored on the panel, which reports the slider changes.
     */
    var volumeListener: VolumeControlsView.VolumeListener?
        get() = volumeControls.listener
        set(value) {
            volumeControls.listener = value
        }

    init {
        // The title feature must be removed before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(volumeControls)
        setCanceledOnTouchOutside(true)
    }

    fun bindDeviceInfo(deviceInfoViewData: DeviceInfoViewData) {
        volumeControls.bindDeviceInfo(deviceInfoViewData)
    }
}
