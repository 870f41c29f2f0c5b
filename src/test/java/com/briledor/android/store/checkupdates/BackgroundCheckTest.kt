/*
 * Tests for the boot job and the update-request broadcast. Each test runs either against the
 * file-backed stub store or against a MockWebServer that replies with a script of responses.
 * Results are read back from the shadow notification manager and from the list of sent broadcasts.
 * A test fills store or web; tearDown stops whichever is set and clears the URL property, so the
 * next test cannot reach a stopped server.
 */
package com.briledor.android.store.checkupdates

import android.app.NotificationManager
import android.app.job.*
import android.content.Intent
import android.net.*
import android.os.Looper
import app.store.StoreApi
import app.store.checkupdates.CheckUpdatesTask
import com.briledor.android.store.StoreActivity
import com.briledor.android.store.StoreTestSupport.installPackage
import com.briledor.android.store.StoreTestSupport.startStore
import com.briledor.android.store.StoreTestSupport.waitUntil
import com.briledor.android.store.boot.BootJobService
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import store.stub.StoreServer
import java.io.File

/** The boot check and the launcher's update request. */
@RunWith(RobolectricTestRunner::class)
class BackgroundCheckTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every read queries the notifications that are active at that moment.
     */
    private val posted get() = app.getSystemService(NotificationManager::class.java).activeNotifications
    private var store: StoreServer? = null
    private var web: MockWebServer? = null

    @After
    fun tearDown() {
        store?.stop()
        web?.shutdown()
        System.clearProperty(StoreApi.STORE_URL_PROPERTY)
    }

    /**
     * Only broadcasts with the launcher update action count, so other sent intents such as
     * BOOT_COMPLETED are ignored.
     */
    private fun sent() = shadowOf(app).broadcastIntents.filter { it.action == ON_UPDATES }
    /**
     * Builds and creates a new job service on every call.
     */
    private fun job() = Robolectric.buildService(BootJobService::class.java).create().get()

    private fun serve(vararg responses: MockResponse) {
        // MockWebServer answers requests in the order they were enqueued, one response per
        // request. The property must be set before a check reads it.
        web = MockWebServer().apply { responses.forEach { enqueue(it) }; start() }
        System.setProperty(StoreApi.STORE_URL_PROPERTY, web!!.url("/").toString())
    }

    private fun upToDateStore(): MockResponse {
        val json = JSONObject(File("stubs/data/store.json").readText())
        val apps = json.getJSONArray("apps")
        // The loop runs from the end so each removal leaves the indices still to visit unchanged.
        // For example, with gallery at 2 and drawing at 3, it removes 3 and then 2.
        for (i in apps.length() - 1 downTo 0) if (apps.getJSONObject(i).getString("package").substringAfterLast('.') in setOf("gallery", "drawing")) apps.remove(i)
        return MockResponse().setBody(json.toString())
    }

    /** BOOT_COMPLETED schedules the job, whose check posts notification 506 opening the store. */
    @Test
    fun bootSchedulesJobThatPostsUpdatesNotification() {
        store = startStore()
        installPackage(EMAIL, 2, "2.0")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if booting scheduled no job or more than one.
        val info = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(BootJobService::class.java.name, info.service.className)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, info.networkType)

        // The notification comes later from background work, so the test waits for it instead of
        // asserting at once.
        assertFalse(job().onStartJob(null))
        waitUntil { posted.isNotEmpty() }
        assertEquals(506, posted.single().id)
        // Sending the content PendingIntent makes Robolectric record the activity it starts.
        posted.single().notification.contentIntent.send()
        assertEquals(StoreActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Nothing pending (up to date or not for this device), a failed fetch or offline: no notification. */
    @Test
    fun bootCheckPostsNothingWithoutUpdatesOnFailureOrOffline() {
        installPackage(EMAIL, 3, "3.0")
        installPackage("com.briledor.android.notes", 1, "1.0")
        installPackage("com.briledor.android.legacy", 4, "4.0")
        // The three checks use these responses in turn: a store with nothing to update, HTTP 500,
        // and malformed JSON.
        serve(upToDateStore(), MockResponse().setResponseCode(500), MockResponse().setBody("{"))
        // join waits for each check to finish, so the request count is final before the assertion.
        repeat(3) { runBlocking { CheckUpdatesTask().startToPostNotification(app).join() } }
        assertEquals(3, web!!.requestCount)

        // Marks the network as disconnected, so the job runs its offline path.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertTrue(job().onStartJob(null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posted.isEmpty())
    }

    /** With updates, the named package or else the form factor's launcher is told. */
    @Test
    fun checkRequestTellsPackageOrLauncher() {
        store = startStore()
        installPackage(EMAIL, 2, "2.0")
        app.sendBroadcast(Intent(ACTION_CHECK).putExtra("packageName", "com.briledor.android.other"))
        waitUntil { sent().isNotEmpty() }
        // Without FLAG_INCLUDE_STOPPED_PACKAGES, Android delivers no broadcast to apps in the
        // stopped state.
        assertTrue(sent().single().flags and Intent.FLAG_INCLUDE_STOPPED_PACKAGES != 0)
        CheckUpdatesReceiver().onReceive(app, Intent(ACTION_CHECK))
        waitUntil { sent().size == 2 }
        // With tablet qualifiers, the launcher that gets told becomes the tablet one.
        RuntimeEnvironment.setQualifiers("+sw800dp-w1280dp-h800dp-land")
        CheckUpdatesReceiver().onReceive(app, Intent(ACTION_CHECK))
        waitUntil { sent().size == 3 }
        assertEquals(listOf("com.briledor.android.other", "com.briledor.android.launcher", "com.briledor.android.tablet.launcher"), sent().map { it.`package` })

        installPackage(EMAIL, 3, "3.0")
        // The property now points at the mock server, while store keeps running unused.
        serve(upToDateStore(), MockResponse().setResponseCode(404))
        repeat(2) { runBlocking { CheckUpdatesTask().startToRespondBroadcast(app, null).join() } }
        assertEquals(2, web!!.requestCount)
        // Still three: neither the up-to-date reply nor the 404 sends a broadcast.
        assertEquals(3, sent().size)
    }

    private companion object {
        const val EMAIL = "com.briledor.android.email"
        const val ACTION_CHECK = "com.briledor.android.store.ACTION_CHECK_UPDATES"
        const val ON_UPDATES = "com.briledor.android.tablet.launcher.ACTION_ON_BRILEDOR_UPDATES"
    }
}
