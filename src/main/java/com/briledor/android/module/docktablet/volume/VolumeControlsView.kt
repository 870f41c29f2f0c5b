/*
 * A panel with three seek bars for music, alarm and notification volume, each paired with a
 * percent label. Each step-count setter sets its bar's maximum. Each step setter calls
 * applyVolumeStep, which rewrites the percent label and moves the bar only when the step fits the
 * bar's range. bindDeviceInfo sets the counts before the steps, so the range check uses the new
 * maximum, and then refreshes the Do Not Disturb notice. Drags by the user reach the
 * VolumeListener through onProgressChanged, and progress set in code is filtered out by fromUser.
 */
package com.briledor.android.module.docktablet.volume

import android.app.NotificationManager
import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.AppUtils
import app.device.info.manager.DeviceInfoViewData
import app.shared.android.module.dock.R
import app.ui.ext.hide
import app.ui.ext.show

class VolumeControlsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener
{
    interface VolumeListener
    {
        fun onMusicVolumeChanged(volume: Int)

        fun onAlarmVolumeChanged(volume: Int)

        fun onNotificationVolumeChanged(volume: Int)
    }

    var listener: VolumeListener? = null

    // The setter reads musicSteps, so the count must be set first for the percent label and the
    // range check to be right.
    var musicStep: Int = 0
        set(value)
        {
            field = value

            val seekBar = findViewById<SeekBar>(R.id.musicVolumeControlsSeekBar)
            val percentTextView = findViewById<TextView>(R.id.percentMusicVolumeControlsTextView)

            applyVolumeStep(seekBar, percentTextView, field, musicSteps)
        }

    var alarmStep: Int = 0
        set(value)
        {
            field = value

            val seekBar = findViewById<SeekBar>(R.id.alarmVolumeControlsSeekBar)
            val percentTextView = findViewById<TextView>(R.id.percentAlarmVolumeControlsTextView)

            applyVolumeStep(seekBar, percentTextView, field, alarmSteps)
        }

    var notificationStep: Int = 0
        set(value)
        {
            field = value

            val seekBar = findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar)
            val percentTextView = findViewById<TextView>(R.id.percentNotificationVolumeControlsTextView)

            applyVolumeStep(seekBar, percentTextView, field, notificationSteps)
        }

    // Changing a count only sets the bar's maximum. The percent label is refreshed only when the
    // matching step is assigned again.
    var musicSteps: Int = 0
        set(value)
        {
            field = value
            findViewById<SeekBar>(R.id.musicVolumeControlsSeekBar).max = field
        }

    var alarmSteps: Int = 0
        set(value)
        {
            field = value
            findViewById<SeekBar>(R.id.alarmVolumeControlsSeekBar).max = field
        }

    var notificationSteps: Int = 0
        set(value)
        {
            field = value
            findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar).max = field
        }

    init
    {
        View.inflate(context, R.layout.dock_tablet_view_volume, this)

        // The counts are still 0 here, so each label is cleared and each bar is moved to 0.
        this.musicStep = 0
        this.alarmStep = 0
        this.notificationStep = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.elevation = context.resources.getDimension(R.dimen.default_padding_x0_25)
        }

        findViewById<SeekBar>(R.id.musicVolumeControlsSeekBar).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.alarmVolumeControlsSeekBar).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar).setOnSeekBarChangeListener(this)

        // Consume touches on the panel itself
        this.setOnTouchListener { _, _ -> true }

        findViewById<TextView>(R.id.doNotDisturbActivatedInfoVolumeControlsTextView)?.let()
        {
            // The underline flag is added to the existing paint flags with a bitwise or, so the
            // other flags stay set.
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        val deactivateDoNotDisturbClickListener = DeactivateDoNotDisturbClickListener(context)

        findViewById<Button>(R.id.doNotDisturbDeactivateVolumeControlsButton).setOnClickListener(deactivateDoNotDisturbClickListener)
    }

    fun bindDeviceInfo(deviceInfoViewData: DeviceInfoViewData)
    {
        // A null count keeps the previous value rather than resetting it.
        deviceInfoViewData.musicSteps?.let()
        {
            musicSteps = it
        }

        deviceInfoViewData.alarmSteps?.let()
        {
            alarmSteps = it
        }

        deviceInfoViewData.notificationSteps?.let()
        {
            notificationSteps = it
        }

        musicStep = deviceInfoViewData.musicStep

        alarmStep = deviceInfoViewData.alarmStep

        notificationStep = deviceInfoViewData.notificationStep

        updateDoNotDisturbView()
    }

    private fun updateDoNotDisturbView()
    {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The notification bar is disabled and the notice shown only on API 23 and up, when the
        // interruption filter is anything other than ALL and the app lacks notification policy
        // access. On older APIs the bar is always enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (notificationManager.currentInterruptionFilter) != NotificationManager.INTERRUPTION_FILTER_ALL && !notificationManager.isNotificationPolicyAccessGranted)
        {
            findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar)?.let()
            {
                it.isEnabled = false
            }
            findViewById<View>(R.id.doNotDisturbActivatedInfoVolumeControlsTextView)?.show()
            findViewById<View>(R.id.doNotDisturbDeactivateVolumeControlsButton)?.show()
        }
        else
        {
            findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar)?.let()
            {
                it.isEnabled = true
            }
            findViewById<View>(R.id.doNotDisturbActivatedInfoVolumeControlsTextView)?.hide()
            findViewById<View>(R.id.doNotDisturbDeactivateVolumeControlsButton)?.hide()
        }
    }

    // The percent uses integer division. For example, step 7 of 15 gives 700 / 15 = 46%. A null or
    // zero count clears the label.
    private fun applyVolumeStep(seekBar: SeekBar, percentTextView: TextView, step: Int, steps: Int?)
    {
        steps?.let()
        {
            if (it > 0)
            {
                seekBar.max = it

                percentTextView.text = ((step * 100) / it).toString() + '%'
            }
            else
            {
                percentTextView.text = ""
            }
        } ?: run()
        {
            percentTextView.text = ""
        }

        // The bar's minimum is read only on API 26 and up, which has SeekBar.min; otherwise 0 is
        // used. A step outside the range, such as 20 with a maximum of 15, leaves the progress
        // unchanged.
        if (step >= (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) seekBar.min else 0) && step <= seekBar.max)
        {
            seekBar.progress = step
        }
    }

    // The bar is identified by comparing it with fresh lookups by id. The raw progress value is
    // forwarded as the volume step, not as a percentage.
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
    {
        if (fromUser)
        {
            if (seekBar == findViewById<SeekBar>(R.id.musicVolumeControlsSeekBar))
            {
                listener?.onMusicVolumeChanged(progress)
            }
            else if(seekBar == findViewById<SeekBar>(R.id.alarmVolumeControlsSeekBar))
            {
                listener?.onAlarmVolumeChanged(progress)
            }
            else if(seekBar == findViewById<SeekBar>(R.id.notificationVolumeControlsSeekBar))
            {
                listener?.onNotificationVolumeChanged(progress)
            }
        }
    }

    // Left empty; only progress changes are reported.
    override fun onStartTrackingTouch(seekBar: SeekBar)
    {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar)
    {
    }

    // Gives the user a way to reach the zen mode settings when the panel shows the Do Not Disturb
    // notice.
    private class DeactivateDoNotDisturbClickListener(private val context: Context) : View.OnClickListener
    {
        override fun onClick(v: View)
        {
            AppUtils.openZenModeSettings(context)
        }
    }
}
