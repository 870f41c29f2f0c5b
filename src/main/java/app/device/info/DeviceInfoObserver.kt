package app.device.info

import android.content.Context
import app.device.info.manager.DeviceInfoManager
import app.device.info.manager.DeviceInfoManager.DeviceInfoManagerListener
import app.device.info.manager.DeviceInfoViewData

/**
 * The single manager reports only to this object, which fans each event out to every registered
 * listener.
 */
object DeviceInfoObserver : DeviceInfoManagerListener {

    private val deviceInfoManager = DeviceInfoManager()

    val manager: DeviceInfoManager
        get() = deviceInfoManager

    //Listeners notified of device info changes
    private val listeners: MutableList<DeviceInfoManagerListener> = mutableListOf()

    /**
     * Initializes the device info manager and registers this observer as its listener.
     */
    fun initialize(context: Context) {
        deviceInfoManager.initialize(context)
        deviceInfoManager.setListener(newListener = this)
    }
    /**
     * Lazily initializes the manager on first registration. Re-registering the same listener moves
     * it to the end instead of adding a duplicate.
     */
    fun registerListener(context: Context, newListener: DeviceInfoManagerListener) {
        //Initialize the manager on first registration
        if (!deviceInfoManager.isInitialized) {
            deviceInfoManager.initialize(context)
            deviceInfoManager.setListener(this)
        }
        listeners.remove(newListener)
        listeners.add(newListener)
    }

    /**
     * If [listeners] are empty, this will release what is being occupied by the data regarding DeviceInfo module.
     */
    fun unregisterListener(context: Context, listener: DeviceInfoManagerListener) {

        listeners.remove(listener)
        // Once the last listener is gone, the manager is detached and released so its device-info
        // data is freed.
        if (listeners.isEmpty()) {
            deviceInfoManager.setListener(null)
            deviceInfoManager.release(context)
        }
    }

    override fun onDeviceInfoUpdated(viewData: DeviceInfoViewData) {
        // The list is iterated directly, so listeners must not register or unregister from inside
        // a callback.
        listeners.forEach { listener ->
            listener.onDeviceInfoUpdated(viewData)
        }
    }

    override fun onDeviceInfoReset() {
        listeners.forEach { listener ->
            listener.onDeviceInfoReset()
        }
    }

}
