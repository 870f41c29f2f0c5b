/*
 * Static helpers that stand in for the Android host while a Robolectric test runs, called before
 * and during each scenario. startStore points StoreApi.STORE_URL_PROPERTY at the running server,
 * so it has to run before the app builds its requests. installPackage and connectService register
 * apps and the service binder in Robolectric's shadow package manager and application. waitUntil
 * drains the main looper between short sleeps, so results that background work posts to the main
 * thread can appear.
 */
package com.briledor.android.store

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.store.StoreApi
import com.briledor.android.store.service.UpdatesService2
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.stub.StoreServer
import java.nio.file.Path
import java.nio.file.Paths

/**
 * What the tests do in the host's place: start the store stand-in on 127.0.0.1 and point the app
 * at it, install apps, connect the bound service the way Android would, and wait for background
 * work while running the main looper.
 */
object StoreTestSupport {

    /**
     * The property stays set after the server stops, so the caller must clear it, as
     * BackgroundCheckTest.tearDown does.
     */
    fun startStore(dataDir: Path = Paths.get("stubs/data")): StoreServer =
        StoreServer.start(0, dataDir).also { System.setProperty(StoreApi.STORE_URL_PROPERTY, it.baseUrl()) }

    /**
     * A package built with system = false keeps its flags at 0, which the card tests treat as a
     * third-party app.
     */
    fun installPackage(packageName: String, versionCode: Long, versionName: String, system: Boolean = false) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
    }

    fun connectService(): UpdatesService2 {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, UpdatesService2::class.java)
        val service = Robolectric.buildService(UpdatesService2::class.java, intent).create().get()
        // From here on, a bindService call for UpdatesService2 receives this instance's binder
        // directly, with no real binding.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UpdatesService2::class.java), service.onBind(intent))
        return service
    }

    /**
     * Each round checks the condition right after an idle. Once the deadline has passed, check
     * throws IllegalStateException. Even a timeout of 0 still idles and checks once.
     */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }
}
