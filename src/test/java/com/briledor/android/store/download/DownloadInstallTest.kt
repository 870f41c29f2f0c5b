/*
 * End-to-end tests run from the list screen. Each test starts the stub store, installs Mail 2.0,
 * connects UpdatesService2, launches StoreActivity and waits for cards. Cards are read by creating
 * and binding a fresh view holder for every adapter position, not from the RecyclerView's laid-out
 * children, so every item appears whatever its screen position. Taps use the same views a user
 * would click. Installer and uninstaller round trips go through the shadow activity's
 * started-for-result intents and receiveResult.
 */
package com.briledor.android.store.download

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import app.notification.UpdateNotifier
import app.store.updateitem.AppUpdate.AppUpdateStatus.*
import app.store.updateitem.AppUpdateItemView
import app.store.updateitem.UpdateAllItemView
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.StoreApplication
import com.briledor.android.store.StoreTestSupport.connectService
import com.briledor.android.store.StoreTestSupport.installPackage
import com.briledor.android.store.StoreTestSupport.startStore
import com.briledor.android.store.StoreTestSupport.waitUntil
import com.briledor.android.store.internal.R
import com.briledor.android.store.service.UpdatesService2
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import store.stub.StoreServer
import java.io.File

/** Download, install, open, update all, uninstall and status notifications, driven from the list screen against the store stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadInstallTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: StoreServer
    private lateinit var service: UpdatesService2
    private lateinit var controller: ActivityController<StoreActivity>
    private val activity get() = controller.get()
    /**
     * A finished download lands in either state, depending on whether the store counts as
     * foreground.
     */
    private val installing = setOf(INSTALL_PENDING, INSTALL_IN_PROGRESS)

    @Before
    fun setUp() {
        store = startStore()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Each test starts with the store counted as background, so installs wait until the
        // activity resumes or a test marks it foreground.
        StoreApplication.isAppInForeground = false
        // Version 2.0 gives Mail an update card. finishedCardOpensApp installs 3.0 over it to
        // reach FINISHED instead.
        installPackage(EMAIL, 2, "2.0")
    }

    @After
    fun tearDown() = store.stop()

    private fun start(intent: Intent? = null) {
        // The service is connected before the activity is built, so the activity's bind request
        // finds the binder.
        service = connectService()
        controller = Robolectric.buildActivity(StoreActivity::class.java, intent).setup()
        // Waits until the list has loaded at least one card.
        waitUntil { cards().isNotEmpty() }
    }

    private fun views(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.updatesListAppRecyclerView)
        val adapter = list.adapter!!
        // Binding anew on every call means each helper below reads the model as it is at that
        // moment.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).also { h -> adapter.bindViewHolder(h, it) }.itemView }
    }

    private fun cards() = views().filterIsInstance<AppUpdateItemView>()
    /**
     * first() throws if the package has no card.
     */
    private fun card(pkg: String) = cards().first { it.model!!.appApi.packageName == pkg }
    private fun status(pkg: String) = card(pkg).model!!.status
    private fun tap(pkg: String) = card(pkg).findViewById<View>(R.id.updateAppItemToolbarItemView).performClick()
    /**
     * peek leaves the recorded intent in place; nextStartedActivityForResult consumes it.
     */
    private fun startedForResult() = shadowOf(activity).peekNextStartedActivityForResult()

    /** The card's action downloads the store's APK into the external cache dir and queues it for install. */
    @Test
    fun actionDownloadsApkIntoExternalCache() {
        start()
        tap(GALLERY)
        waitUntil { status(GALLERY) in installing }
        val apk = card(GALLERY).model!!.cacheFile!!
        assertEquals(app.externalCacheDir, apk.parentFile)
        // The cached file must match the stub's gallery-1.apk byte for byte.
        assertArrayEquals(File("stubs/data/files/gallery-1.apk").readBytes(), apk.readBytes())
    }

    /** The install waits while the store is in the background, then goes to the installer (request 90); RESULT_OK finishes it. */
    @Test
    fun downloadedApkIsInstalledThroughInstallerWhenInForeground() {
        start()
        // Pausing counts the store as background, so the finished download waits as
        // INSTALL_PENDING and no installer starts.
        controller.pause()
        tap(EMAIL)
        waitUntil { status(EMAIL) == INSTALL_PENDING }
        assertNull(startedForResult())
        controller.resume()
        waitUntil { startedForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // Only the low 16 bits are compared, so a code such as 0x1005A still matches 90, which is
        // 0x5A.
        assertEquals(90, started.requestCode and 0xffff)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        // The installer gets a content URI from the app's FileProvider with read permission, not a
        // file path.
        assertEquals("content", started.intent.data!!.scheme)
        assertEquals("com.briledor.android.store.internal.fileprovider", started.intent.data!!.authority)
        assertNotEquals(0, started.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val apk = card(EMAIL).model!!.cacheFile!!
        assertTrue(apk.exists())
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { status(EMAIL) == FINISHED }
        // A successful install deletes the cached APK.
        assertFalse(apk.exists())
    }

    /** The action on a FINISHED card launches that app. */
    @Test
    fun finishedCardOpensApp() {
        installPackage(EMAIL, 3, "3.0")
        val main = ComponentName(EMAIL, "$EMAIL.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // Registers a launcher activity for Mail, so the Open action has a launch target to find.
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        start()
        assertEquals(FINISHED, status(EMAIL))
        tap(EMAIL)
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    /** On a phone the "update all" header starts every pending app. */
    @Test
    fun updateAllHeaderStartsEveryPendingApp() {
        start()
        // On a phone, "update all" is a list header, not a toolbar item.
        views().filterIsInstance<UpdateAllItemView>().single().findViewById<View>(R.id.labelUpdateAllItemTextView).performClick()
        waitUntil { status(EMAIL) in installing && status(GALLERY) in installing }
    }

    /** On a tablet the toolbar download item starts every pending app, leaving new apps without autoInstall. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun updateAllToolbarItemStartsEveryPendingAppOnTablet() {
        start()
        activity.findViewById<View>(878).performClick()
        waitUntil { status(EMAIL) in installing && status(GALLERY) in installing }
        assertEquals(NEW_APP_AVAILABLE, status(DRAWING))
    }

    /** An autoUpdates=true extra starts every pending app after the list loads, after a delay. */
    @Test
    fun autoUpdatesExtraStartsPendingAppsAfterLoad() {
        // With the extra, no tap is needed; the updates start on their own once the list has
        // loaded.
        start(Intent(app, StoreActivity::class.java).putExtra("autoUpdates", true))
        waitUntil { status(EMAIL) in installing && status(GALLERY) in installing }
    }

    /** The uninstall link starts the uninstaller (request 91); its result reloads the list. */
    @Test
    fun uninstallLinkStartsUninstallerAndReloadsList() {
        installPackage(EMAIL, 3, "3.0")
        start()
        val link = card(EMAIL).findViewById<View>(R.id.uninstallAppItemTextView)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(91, started.requestCode and 0xffff)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.intent.action)
        assertEquals("package:$EMAIL", started.intent.dataString)
        // Removing the package before the result arrives stands in for a successful uninstall, so
        // the reload shows Mail as a new app.
        shadowOf(app.packageManager).removePackage(EMAIL)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { status(EMAIL) == NEW_APP_AVAILABLE }
    }

    /** The status notification tells what the service does and goes with it; resuming the list cancels "updates available". */
    @Test
    fun statusNotificationFollowsServiceWork() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Posted before the screen opens, so the assertion below shows that resuming the list
        // cancelled it.
        UpdateNotifier.showNotification(app)
        start()
        assertNull(notifications.getNotification(UpdateNotifier.NOTIFICATION_ID_UPDATES))
        tap(EMAIL)
        waitUntil { status(EMAIL) == INSTALL_IN_PROGRESS }
        // The status notification's title is the app's label, and its text reports the finished
        // download while the install is under way.
        val status = notifications.getNotification(952)!!.extras
        assertEquals("Mail", status.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(app.getString(R.string.store_app_update_notification_content_download_completed), status.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // Destroying the service removes the status notification.
        service.onDestroy()
        assertNull(notifications.getNotification(952))
    }

    /** A service created again after one was destroyed shows its status notification again. */
    @Test
    fun recreatedServiceShowsStatusAgain() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The first service is created and destroyed before the second one is created.
        connectService().onDestroy()
        connectService()
        assertNotNull(notifications.getNotification(952))
    }

    private companion object {
        const val EMAIL = "com.briledor.android.email"
        const val GALLERY = "com.briledor.android.gallery"
        const val DRAWING = "com.briledor.android.drawing"
    }
}
