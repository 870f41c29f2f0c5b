/*
 * Initializes DeviceInfoObserver at process start and holds a process-wide foreground flag that
 * StoreActivity updates.
 */
package com.briledor.android.store

import android.app.Application
import app.device.info.DeviceInfoObserver

class StoreApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        DeviceInfoObserver.initialize(this)
    }

    companion object {
        // True while StoreActivity is resumed
        var isAppInForeground = false
    }
}
