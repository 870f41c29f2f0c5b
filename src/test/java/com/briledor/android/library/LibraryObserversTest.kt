/*
 * Robolectric tests for two process-wide singletons: DeviceInfoObserver, which fans device-info
 * updates out to registered listeners over one shared manager, and NotificationsManager, which
 * stores status-bar notifications per package and tells listeners about changes. Because both
 * outlive a single test, leftovers are cleared first: releaseDeviceInfo drops the manager, and
 * reset removes the listener and ids 901 to 903 before and after each test. Events from both
 * listener kinds go into one Vector, which is synchronized, and notification events are polled
 * with waitUntil instead of being read at once.
 */
package com.briledor.android.library

import android.app.Notification
import android.content.*
import android.os.Process
import android.service.notification.StatusBarNotification
import app.device.info.DeviceInfoObserver
import app.device.info.manager.*
import app.notifications.NotificationsManager
import com.briledor.android.store.StoreTestSupport.waitUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.util.Vector

/**
 * Releases the shared device-info manager so a test starts with it uninitialized. The manager gets
 * a wrapper whose application context is a second wrapper that swallows unregisterReceiver
 * failures, so releasing when no receiver was registered does not throw.
 */
fun releaseDeviceInfo(app: Context) {
    val lenient = object : ContextWrapper(app) { override fun unregisterReceiver(r: BroadcastReceiver?) { runCatching { super.unregisterReceiver(r) } } }
    DeviceInfoObserver.manager.release(object : ContextWrapper(app) { override fun getApplicationContext() = lenient })
}

/** DeviceInfoObserver and NotificationsManager. */
@RunWith(RobolectricTestRunner::class)
class LibraryObserversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = Vector<String>()
    private val listener = object : NotificationsManager.NotificationListener {
        override fun onNotificationAdded(n: StatusBarNotification) { events += "+${n.id}" }
        override fun onNotificationRemoved(n: StatusBarNotification) { events += "-${n.id}" }
    }

    /**
     * Only the id, the package (used for both package arguments) and the post time vary; the other
     * fields are zero, null or an empty Notification.
     */
    private fun sbn(id: Int, pkg: String, time: Long) =
        StatusBarNotification(pkg, pkg, id, null, 0, 0, Notification(), Process.myUserHandle(), null, time)

    /**
     * Runs both before and after each test, so the shared listener list never keeps this test's
     * listener.
     */
    @Before
    @After
    fun reset() {
        NotificationsManager.removeListener(listener)
        (901..903).forEach { NotificationsManager.removeStatusBarNotification(sbn(it, "x", 0)) }
    }

    /**
     * Each observer records its name followed by the music step it got, so "a3" means observer a
     * saw musicStep 3.
     */
    private fun observer(name: String) = object : DeviceInfoManager.DeviceInfoManagerListener {
        override fun onDeviceInfoUpdated(d: DeviceInfoViewData) { events += "$name${d.musicStep}" }
        override fun onDeviceInfoReset() {}
    }

    /** Listeners kept once each, events fanned out, manager released after the last. */
    @Test
    fun deviceInfoObserverFansOutAndReleases() {
        val a = observer("a")
        val b = observer("b")
        releaseDeviceInfo(app)
        with(DeviceInfoObserver) {
            // a is registered twice, yet the expected list holds a single "a3", so a duplicate
            // registration is kept only once; b's event is expected first.
            listOf(a, b, a).forEach { registerListener(app, it) }
            manager.setMusicVolume(app, 3)
            assertEquals(listOf("b3", "a3"), events)
            unregisterListener(app, a)
            // After a is removed, b is still registered and the manager must stay initialized;
            // removing b, the last one, must release it.
            assertTrue(manager.isInitialized)
            unregisterListener(app, b)
            assertFalse(manager.isInitialized)
        }
    }

    /** Add, list by package oldest first, remove by package and id, listeners told. */
    @Test
    fun notificationsManagerStoresAndTellsListeners() {
        with(NotificationsManager) {
            addListener(listener)
            // Post times 200, 100 and 50: within package p, 902 (time 100) must come before 901
            // (time 200), which shows oldest-first order, and 903 in package q must not appear.
            addStatusBarNotification(sbn(901, "p", 200))
            addStatusBarNotification(sbn(902, "p", 100))
            addStatusBarNotification(sbn(903, "q", 50))
            assertEquals(listOf(902, 901), getNotificationsByPackage("p").map { it.id })
            // Same id 901 but package q removes nothing, so removal matches on both package and
            // id.
            removeStatusBarNotification(sbn(901, "q", 0))
            assertEquals(listOf(902, 901), getNotificationsByPackage("p").map { it.id })
            removeStatusBarNotification(sbn(901, "p", 0))
            assertEquals(listOf(902), getNotificationsByPackage("p").map { it.id })
        }
        // Listener callbacks may arrive later, so the test polls until the three additions and the
        // one removal are recorded.
        waitUntil { events.containsAll(listOf("+901", "+902", "+903", "-901")) }
    }
}
