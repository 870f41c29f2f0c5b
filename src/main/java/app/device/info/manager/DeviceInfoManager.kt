package app.device.info.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.BatteryManager

/**
 * Reads battery, wifi and volume state from the device and reports every change to one listener.
 */
class DeviceInfoManager {

    interface DeviceInfoManagerListener {

        fun onDeviceInfoUpdated(viewData: DeviceInfoViewData)

        /**
         * The listener should reload the whole state, e.g. through loadDeviceInfo.
         */
        fun onDeviceInfoReset()
    }

    private var listener: DeviceInfoManagerListener? = null

    private var receiver: BroadcastReceiver? = null

    var isInitialized: Boolean = false
        private set

    /**
     * Registers for battery, wifi and volume broadcasts on the application context. Calling it
     * again while initialized does nothing.
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        val appContext = context.applicationContext
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(VOLUME_CHANGED_ACTION)
        }
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                listener?.onDeviceInfoUpdated(loadDeviceInfo(context))
            }
        }
        appContext.registerReceiver(newReceiver, filter)
        receiver = newReceiver
        isInitialized = true
    }

    /**
     * A non-null listener set on an initialized manager is reset at once, so it loads the current
     * state.
     */
    fun setListener(newListener: DeviceInfoManagerListener?) {
        listener = newListener
        if (isInitialized) {
            newListener?.onDeviceInfoReset()
        }
    }

    /**
     * Unregisters the receiver. Safe to call when not initialized.
     */
    fun release(context: Context) {
        receiver?.let { context.applicationContext.unregisterReceiver(it) }
        receiver = null
        isInitialized = false
    }

    fun loadDeviceInfo(context: Context): DeviceInfoViewData {
        val appContext = context.applicationContext
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // Null receiver: only reads the sticky battery intent.
        val batteryIntent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else 0
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL

        return DeviceInfoViewData(
                batteryPercent = batteryPercent,
                charging = charging,
                wifiLevel = loadWifiLevel(appContext),
                musicStep = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0,
                musicSteps = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                alarmStep = audioManager?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0,
                alarmSteps = audioManager?.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                notificationStep = audioManager?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 0,
                notificationSteps = audioManager?.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        )
    }

    fun setMusicVolume(context: Context, volume: Int) {
        setStreamVolume(context, AudioManager.STREAM_MUSIC, volume)
    }

    fun setAlarmVolume(context: Context, volume: Int) {
        setStreamVolume(context, AudioManager.STREAM_ALARM, volume)
    }

    fun setNotificationVolume(context: Context, volume: Int) {
        setStreamVolume(context, AudioManager.STREAM_NOTIFICATION, volume)
    }

    private fun setStreamVolume(context: Context, stream: Int, volume: Int) {
        val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.setStreamVolume(stream, volume, 0)
        listener?.onDeviceInfoUpdated(loadDeviceInfo(context))
    }

    /**
     * 0..4 while wifi is enabled and connected, else -1.
     */
    @Suppress("DEPRECATION")
    private fun loadWifiLevel(context: Context): Int {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return -1
        if (!wifiManager.isWifiEnabled) return -1
        val connectionInfo = wifiManager.connectionInfo ?: return -1
        // networkId can be hidden on newer releases, so a completed supplicant state counts too.
        val connected = connectionInfo.networkId != -1
                || connectionInfo.supplicantState == SupplicantState.COMPLETED
        return if (connected) WifiManager.calculateSignalLevel(connectionInfo.rssi, WIFI_LEVELS) else -1
    }

    companion object {
        // Hidden AudioManager action sent when any stream volume changes
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

        private const val WIFI_LEVELS = 5
    }
}
