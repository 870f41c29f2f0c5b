/*
 * End-to-end Robolectric tests of the dock on the store screen, under a landscape tablet
 * configuration. Each test starts a store server and connects the service, then starts
 * StoreActivity and drives the dock through clicks, sticky broadcasts and shadows of the package
 * manager and the audio, wifi and notification services. Results are read back as started intents,
 * toasts and drawable resource ids. Because DeviceInfoObserver and NotificationsManager are
 * process-wide singletons, setUp clears them, and tearDown destroys any live activity, stops the
 * server and clears the store URL property.
 */
package com.briledor.android.module.docktablet

import android.app.*
import android.content.*
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.net.wifi.WifiManager
import android.os.*
import android.os.Process
import android.provider.*
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.*
import androidx.constraintlayout.widget.ConstraintLayout
import app.device.info.DeviceInfoObserver
import app.notifications.NotificationsManager
import app.store.StoreApi
import com.briledor.android.module.docktablet.dialogs.VolumeDialog
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.StoreTestSupport.connectService
import com.briledor.android.store.StoreTestSupport.startStore
import com.briledor.android.store.StoreTestSupport.waitUntil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import com.briledor.android.library.R as LibraryR

/**
 * Clears the singletons' static lists by reflection, then releases the device-info manager. If
 * release throws, its receiver field is set to null and release is tried once more; a second
 * failure escapes and fails the test.
 */
private fun resetDockState(app: Application) {
    fun clear(holder: Any, list: String) = ReflectionHelpers.getStaticField<MutableList<*>>(holder.javaClass, list).clear()
    clear(DeviceInfoObserver, "listeners")
    runCatching { DeviceInfoObserver.manager.release(app) }.onFailure {
        ReflectionHelpers.setField(DeviceInfoObserver.manager, "receiver", null)
        DeviceInfoObserver.manager.release(app)
    }
    clear(NotificationsManager, "notifications")
}

/**
 * The scale is 100, so the level equals the percent shown.
 */
private fun battery(percent: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)

/**
 * The type goes into the notification's extras under EXTRA_TYPE; in the mail badge test it decides
 * which badge drawable is shown.
 */
private fun notification(pkg: String, type: String, id: Int = 1) = StatusBarNotification(pkg, pkg, id, null, 0, 0,
    Notification().apply { extras.putString("EXTRA_TYPE", type) }, Process.myUserHandle(), null, 0)

/** The dock of the store screen on a tablet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class DockTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    // JUnit builds a new test instance for each test, so each test gets its own server, which
    // tearDown stops.
    private val store = startStore()
    private lateinit var controller: ActivityController<StoreActivity>

    @Before
    fun setUp() {
        resetDockState(app)
        connectService()
    }

    @After
    fun tearDown() {
        // Skips tests that never started the activity and those that already destroyed it to check
        // cleanup.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
        store.stop()
        // Keeps the store URL from one test's server from carrying over to the next.
        System.clearProperty(StoreApi.STORE_URL_PROPERTY)
    }

    private fun start() {
        controller = Robolectric.buildActivity(StoreActivity::class.java).setup()
    }

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    // Searches from the content view unless a root such as a dock item is given.
    private fun icon(id: Int, root: View = view(android.R.id.content)) = shadowOf(root.findViewById<ImageView>(id).drawable).createdFromResId
    // Each call takes one recorded start intent off the queue, so it must follow the click that
    // caused it.
    private fun started() = shadowOf(app).nextStartedActivity
    // Sticky, so receivers registered later still get the last value; idling the main looper
    // delivers it before this returns.
    private fun send(intent: Intent) = app.sendStickyBroadcast(intent).also { shadowOf(Looper.getMainLooper()).idle() }

    // Registers an activity <pkg>.Main with a filter for the action and categories, so intents
    // matching them resolve to it.
    private fun addActivity(pkg: String, action: String, vararg categories: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(action).apply { categories.forEach { addCategory(it) } })
    }

    private fun startWithHome() {
        // With activity checking on, startActivity fails for intents that nothing registered
        // handles, so the fallbacks become visible; the launcher is registered as home for the
        // last one.
        shadowOf(app).checkActivities(true)
        addActivity(LAUNCHER, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)
        start()
    }

    private fun assertWentHome() {
        // The toast followed by a home intent marks the last fallback, taken when nothing can
        // start the action.
        assertEquals("This action can't be started.", ShadowToast.getTextOfLatestToast())
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME))
    }

    /** Five actions with title and icon; a tap launches the app, else its legacy action, else goes home. */
    @Test
    fun actionsShowAndLaunch() {
        // The browser only handles its legacy ACTION_OPEN action, and the gallery only an
        // unrelated action, so neither package can be launched directly; no mail or contacts app
        // is present.
        addActivity(BROWSER, "$BROWSER.ACTION_OPEN", Intent.CATEGORY_DEFAULT)
        addActivity("com.briledor.android.gallery", "OTHER")
        startWithHome()
        val items = listOf(R.id.dockHomeActionDockItemView, R.id.dockMailsActionDockItemView, R.id.dockInternetDockItemView,
            R.id.dockPhotosDockItemView, R.id.dockContactsDockItemView).map { view<View>(it) }
        val names = listOf("home", "mails", "internet", "photos", "contacts")
        assertEquals(names.map { it.replaceFirstChar(Char::uppercase) }, items.map { it.findViewById<TextView>(R.id.dockItemActionTextView).text })
        assertEquals(names.map { app.resources.getIdentifier("dock_tablet_ic_action_$it", "drawable", app.packageName) },
            items.map { icon(R.id.dockItemActionImageView, it) })

        // Home launches its package directly. Internet's package launch fails, so its legacy
        // action starts with a deprecation toast. Photos fails both ways and goes home.
        items[0].performClick()
        assertEquals(LAUNCHER, started().`package`)
        items[2].performClick()
        assertEquals("$BROWSER.ACTION_OPEN", started().action)
        assertEquals("Deprecated launch mode", ShadowToast.getTextOfLatestToast())
        items[3].performClick()
        assertWentHome()
    }

    /** Without its app an action opens the category's handler, with none it goes home. */
    @Test
    fun actionWithoutOwnAppUsesHandlerElseGoesHome() {
        // The own mail app is absent but another app handles the email category; nothing handles
        // contacts, so that action falls back to home.
        addActivity("org.sample.mail", Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL, Intent.CATEGORY_DEFAULT)
        startWithHome()
        click(R.id.dockMailsActionDockItemView)
        assertEquals("org.sample.mail", started().`package`)
        click(R.id.dockContactsDockItemView)
        assertWentHome()
    }

    /** Clock, help, wifi, battery and notifications controls. */
    @Test
    fun controlsOpenTheirScreens() {
        // Registers a settings launcher activity; the battery control is expected to open that
        // package.
        addActivity("com.android.settings", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        start()
        click(R.id.dockControlsTextClock)
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started().action)
        click(R.id.dockControlsHelpImageView)
        assertEquals("https://www.vendor.example/link/vendor/smartphone-tutorials", started().dataString)
        click(R.id.dockControlsWifiImageView)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().action)
        click(R.id.dockControlsBatteryView)
        assertEquals("com.android.settings", started().component!!.packageName)
        // The notifications control is clicked, but nothing is asserted about what it opens.
        click(R.id.dockControlsNotificationsImageView)
    }

    /** Battery, wifi and volume follow the device, on each change and on resume; the manager goes with the dock. */
    @Test
    fun deviceInfoFollowsDevice() {
        val (batteryIcon, wifiIcon, volumeIcon) = listOf(LibraryR.id.iconBatteryImageView, R.id.dockControlsWifiImageView, R.id.dockControlsVolumeImageView)
        // State is set before start so the first bind reads it: 55% charging falls in 50 to 59 and
        // shows charging_60, network id 1 at 25% signal shows one bar, and music volume 0 shows
        // off.
        send(battery(55, BatteryManager.BATTERY_STATUS_CHARGING))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        ShadowWifiManager.setSignalLevelInPercent(.25f)
        audio.setStreamVolume(STREAM_MUSIC, 0, 0)
        start()
        assertEquals("55%", view<TextView>(LibraryR.id.textBatteryTextView).text)
        assertEquals(R.drawable.ic_battery_charging_60_white_48dp, icon(batteryIcon))
        assertEquals(R.drawable.ic_signal_wifi_1_bar_white_48dp, icon(wifiIcon))
        assertEquals(R.drawable.ic_volume_off_white_48dp, icon(volumeIcon))

        // Each later change is followed by its broadcast: 15% discharging shows the 20 icon, full
        // signal four bars, and music volume 15 shows up.
        send(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING))
        assertEquals(R.drawable.ic_battery_20_white_48dp, icon(batteryIcon))
        ShadowWifiManager.setSignalLevelInPercent(1f)
        send(Intent(WifiManager.RSSI_CHANGED_ACTION))
        assertEquals(R.drawable.ic_signal_wifi_4_bar_white_48dp, icon(wifiIcon))
        audio.setStreamVolume(STREAM_MUSIC, 15, 0)
        send(Intent("android.media.VOLUME_CHANGED_ACTION"))
        assertEquals(R.drawable.ic_volume_up_white_48dp, icon(volumeIcon))

        // The volume changes while paused with no broadcast, so only the resume can refresh the
        // icon to off.
        controller.pause()
        audio.setStreamVolume(STREAM_MUSIC, 0, 0)
        controller.resume()
        assertEquals(R.drawable.ic_volume_off_white_48dp, icon(volumeIcon))
        // Destroying the dock must release the manager and leave no battery receiver registered.
        controller.pause().stop().destroy()
        assertFalse(DeviceInfoObserver.manager.isInitialized)
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) })
    }

    /** The volume dialog shows and sets three streams; Do Not Disturb locks one; it goes with the screen. */
    @Test
    fun volumeDialogSetsStreams() {
        val streams = listOf(STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION)
        // Starting volumes are 5 for music, 3 for alarm and 2 for notification.
        streams.zip(listOf(5, 3, 2)).forEach { (stream, volume) -> audio.setStreamVolume(stream, volume, 0) }
        start()
        click(R.id.dockControlsVolumeImageView)
        val controls = (ShadowDialog.getLatestDialog() as VolumeDialog).volumeControls
        val bars = listOf(R.id.musicVolumeControlsSeekBar, R.id.alarmVolumeControlsSeekBar, R.id.notificationVolumeControlsSeekBar).map { controls.findViewById<SeekBar>(it) }
        // Each bar's max is its stream's maximum and its progress the stream's current volume.
        assertEquals(streams.map { audio.getStreamMaxVolume(it) }, bars.map { it.max })
        assertEquals(listOf(5, 3, 2), bars.map { it.progress })
        // onProgressChanged is called directly with fromUser true, which writes 10, 6 and 4 to the
        // three streams.
        bars.zip(listOf(10, 6, 4)).forEach { (bar, volume) -> controls.onProgressChanged(bar, volume, true) }
        assertEquals(listOf(10, 6, 4), streams.map { audio.getStreamVolume(it) })
        assertTrue(bars[2].isEnabled)

        val zen = app.getSystemService(NotificationManager::class.java)
        // Access is granted only long enough to switch to priority mode, then revoked. Reopening
        // the dialog must then disable the notification bar and show the button that opens the zen
        // mode settings screen.
        shadowOf(zen).setNotificationPolicyAccessGranted(true)
        zen.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        shadowOf(zen).setNotificationPolicyAccessGranted(false)
        click(R.id.dockControlsVolumeImageView)
        assertFalse(bars[2].isEnabled)
        controls.findViewById<View>(R.id.doNotDisturbDeactivateVolumeControlsButton).run { assertEquals(View.VISIBLE, visibility); performClick() }
        assertEquals("com.android.settings.Settings\$ZenModeSettingsActivity", started().component!!.className)
        val dialog = ShadowDialog.getLatestDialog()
        // Destroying the activity must dismiss the dialog it opened.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
    }

    /** The mail badge follows the mail app's notifications in NotificationsManager. */
    @Test
    fun mailBadgeFollowsNotifications() {
        start()
        val badge = view<View>(R.id.dockMailsActionDockItemView).findViewById<View>(R.id.notificationBadgeDockItemActionView)
        // A notification from another package is posted first and must not show the mail badge.
        NotificationsManager.addStatusBarNotification(notification("com.briledor.android.other", "TYPE_SENDING_FAILED", 2))
        val error = R.drawable.dock_tablet_ic_notification_badge_error
        // Authentication and sending failures show the error badge and new mail the info badge;
        // removing the notification hides the badge again. Badge updates arrive later, hence the
        // polling.
        for ((type, drawable) in listOf("TYPE_AUTHENTICATION_FAILED" to error, "TYPE_SENDING_FAILED" to error,
                "TYPE_NEW_MAIL" to R.drawable.dock_tablet_ic_notification_badge_info)) {
            val notification = notification("com.briledor.android.email", type)
            NotificationsManager.addStatusBarNotification(notification)
            waitUntil { badge.visibility == View.VISIBLE }
            assertEquals(drawable, shadowOf(badge.background).createdFromResId)
            NotificationsManager.removeStatusBarNotification(notification)
            waitUntil { badge.visibility == View.GONE }
        }
    }

    /** The keyboard shrinks the container and leaves immersive mode; closing it restores both. */
    @Test
    fun keyboardResizesContainer() {
        start()
        val display = shadowOf(controller.get().windowManager.defaultDisplay)
        val content = view<View>(android.R.id.content)
        val container = view<View>(R.id.baseMainContainerFrameLayout)
        // The keyboard is simulated by shrinking the display height, then a global layout pass is
        // fired so the screen's layout listener sees the new size.
        fun layoutAt(height: Int): ConstraintLayout.LayoutParams {
            display.setHeight(height)
            content.viewTreeObserver.dispatchOnGlobalLayout()
            return container.layoutParams as ConstraintLayout.LayoutParams
        }
        fun immersive() = content.rootView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0

        // At 450 the container takes a height of 450, loses its bottom anchor to the dock, and
        // immersive mode is left; back at 800 it is anchored above the dock again and immersive
        // mode returns.
        layoutAt(450).let { assertEquals(450, it.height); assertEquals(ConstraintLayout.LayoutParams.UNSET, it.bottomToTop) }
        assertFalse(immersive())
        assertEquals(R.id.baseDockFragment, layoutAt(800).bottomToTop)
        assertTrue(immersive())
    }

    // Own packages of the home and internet actions, the same ones DockActionsLoader assigns.
    private companion object {
        const val LAUNCHER = "com.briledor.android.tablet.launcher"
        const val BROWSER = "com.briledor.android.browser"
    }
}
