/*
 * Tests that drive UpdatesService2 and a separate InstallWorker against a MockWebServer, calling
 * their methods directly. Every AppUpdate points at /<pkg>.apk on that server, carrying the MD5 of
 * one fixed 4000-byte array. The service listener records "package status progress" strings in
 * seen, and the worker listener collects install intents. Both are thread-safe lists because
 * callbacks arrive from background work. The server answers in enqueue order whatever the path, so
 * each test enqueues exactly the responses its downloads will use.
 */
package com.briledor.android.store.download

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import app.store.UpdatesResponse
import app.store.download.InstallWorker
import app.store.updateitem.AppUpdate
import app.store.updateitem.AppUpdate.AppUpdateStatus.*
import app.util.Md5Verifier
import com.briledor.android.store.StoreApplication
import com.briledor.android.store.StoreTestSupport.connectService
import com.briledor.android.store.StoreTestSupport.waitUntil
import com.briledor.android.store.api.FileDownloader
import com.briledor.android.store.service.UpdatesService2
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Rules under download and install: MD5 checks, download errors and cancels, the install queue and its results. */
@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val web = MockWebServer()
    /**
     * Entries look like "c DOWNLOAD_IN_PROGRESS 100".
     */
    private val seen = CopyOnWriteArrayList<String>()
    private val intents = CopyOnWriteArrayList<Intent>()
    private lateinit var service: UpdatesService2
    private lateinit var installs: InstallWorker
    /**
     * toByte() wraps, so byte 256 is 0 and byte 300 is 44.
     */
    private val apk = ByteArray(4000) { it.toByte() }

    @Before
    fun setUp() {
        web.start()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Starts with the store counted as background, so queued installs wait until a test sets
        // it to true.
        StoreApplication.isAppInForeground = false
        service = connectService()
        service.listener = object : UpdatesService2.UpdateListener {
            override fun onUpdateChanged(appUpdate: AppUpdate) { seen += "${appUpdate.appApi.packageName} ${appUpdate.status} ${appUpdate.downloadProgress}" }
            override fun onUpdatesLoaded(result: Result<List<AppUpdate>>) {}
            override fun onUninstalled() {}
            override fun requestActivity(intent: Intent, requestCode: Int?) {}
            override fun onProgress(downloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {}
            override fun onComplete(downloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {}
            override fun onError(downloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {}
        }
        // This worker is separate from the service and only reports through this listener, so its
        // status changes are read from the AppUpdate objects themselves.
        installs = InstallWorker(app, object : InstallWorker.InstallListener {
            override fun onAppUpdateChanged(appUpdate: AppUpdate) {}
            override fun onInstallIntent(intent: Intent) { intents += intent }
        })
    }

    @After
    fun tearDown() = web.shutdown()

    /**
     * Lower-case hex. Formatter adds 256 to a negative byte, so -1 becomes "ff".
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Every supported ABI maps to the same APK, so the URL and MD5 are the same whichever one is
     * picked. After prepare, cacheFile is set, and cached bytes are written into it.
     */
    private fun update(pkg: String, cached: ByteArray? = null): AppUpdate {
        val file = UpdatesResponse.App.Apk(web.url("/$pkg.apk").toString(), md5(apk))
        val api = UpdatesResponse.App(pkg, null, 1, "1.0", 21, 99, false, null, Build.SUPPORTED_ABIS.associateWith { file }, listOf("phone"))
        return AppUpdate(api, null).apply { prepare(app); cached?.let { cacheFile!!.writeBytes(it) } }
    }

    private fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    /** MD5 rule: a cached APK with the right MD5 is reused without a request; the install checks it again and drops a bad file. */
    @Test
    fun cachedApkWithMatchingMd5IsReusedAndCheckedAgainAtInstall() {
        val cached = update("a", cached = apk)
        // An upper-case digest still verifies, so case doesn't matter in the comparison.
        assertTrue(Md5Verifier.verify(md5(apk).uppercase(), cached.cacheFile))
        assertFalse(Md5Verifier.verify(md5(byteArrayOf(1)), cached.cacheFile))
        service.actionAppUpdate(cached)
        waitUntil { cached.status == INSTALL_PENDING }
        // Zero requests: the cached file's MD5 matched, so no download ran.
        assertEquals(0, web.requestCount)
        // The file is corrupted only after it is queued, so the check at install time is the one
        // that catches it.
        cached.cacheFile!!.writeBytes(byteArrayOf(1))
        StoreApplication.isAppInForeground = true
        // With the store in the foreground, resuming the UI starts the queued install.
        service.onUiResume()
        waitUntil { cached.status == DOWNLOAD_ERROR }
        assertFalse(cached.cacheFile!!.exists())
    }

    /** Error rule: a downloaded APK whose MD5 differs, and an HTTP error, both give DOWNLOAD_ERROR. */
    @Test
    fun md5MismatchAndHttpErrorGiveDownloadError() {
        web.enqueue(body(byteArrayOf(1, 2)))
        web.enqueue(MockResponse().setResponseCode(404))
        // The cached bytes for "a" have the wrong MD5, so "a" downloads again and gets the
        // two-byte body, which also fails the check. "b" has no cache and gets the 404.
        val mismatch = update("a", cached = byteArrayOf(9))
        val missing = update("b")
        service.actionAppUpdate(mismatch)
        service.actionAppUpdate(missing)
        waitUntil { mismatch.status == DOWNLOAD_ERROR && missing.status == DOWNLOAD_ERROR }
        assertEquals(listOf("/a.apk", "/b.apk"), listOf(web.takeRequest().path, web.takeRequest().path))
    }

    /** Queue rule: downloads run one at a time with their percent; acting on a pending or running one cancels it to its first status. */
    @Test
    fun downloadsRunOneAtATimeAndCancelBackToFirstStatus() {
        // At 500 bytes per second, the 4000-byte body takes about eight seconds, so "a" is still
        // running while the test acts.
        web.enqueue(body(apk).throttleBody(500, 1, TimeUnit.SECONDS))
        web.enqueue(body(apk))
        val (running, pending, next) = listOf("a", "b", "c").map { update(it) }
        listOf(running, pending, next).forEach(service::actionAppUpdate)
        waitUntil { running.downloadProgress > 0 }
        // One download runs at a time; the other two wait.
        assertEquals(listOf(DOWNLOAD_IN_PROGRESS, DOWNLOAD_PENDING, DOWNLOAD_PENDING), listOf(running.status, pending.status, next.status))
        service.actionAppUpdate(pending)
        service.actionAppUpdate(running)
        // Neither app is installed, so cancelling sends both back to NEW_APP_AVAILABLE.
        assertEquals(listOf(NEW_APP_AVAILABLE, NEW_APP_AVAILABLE), listOf(running.status, pending.status))
        waitUntil { next.status == INSTALL_PENDING }
        assertEquals(NEW_APP_AVAILABLE, running.status)
        // "b" was cancelled before it started, so it made no request, and "c" received the second
        // response.
        assertEquals(listOf("/a.apk", "/c.apk"), listOf(web.takeRequest().path, web.takeRequest().path))
        // drop(2) strips the "c " prefix. "c" reports pending with progress -1 first, then in
        // progress at 0.
        assertEquals(listOf("DOWNLOAD_PENDING -1", "DOWNLOAD_IN_PROGRESS 0"), seen.filter { it.startsWith("c ") }.take(2).map { it.drop(2) })
        assertTrue(seen.contains("c DOWNLOAD_IN_PROGRESS 100"))
    }

    /** Queue rule: a download asked for right after a cancel starts only once the cancelled one has stopped. */
    @Test
    fun downloadAfterCancelWaitsForCancelledOneToStop() {
        web.enqueue(body(apk).throttleBody(500, 1, TimeUnit.SECONDS))
        web.enqueue(body(apk))
        val (first, second) = listOf("a", "b").map { update(it) }
        service.actionAppUpdate(first)
        waitUntil { first.downloadProgress > 0 }
        service.actionAppUpdate(first)
        service.actionAppUpdate(second)
        waitUntil { second.status == INSTALL_PENDING }
        // The first one's blocked read ends within the one-second throttle; only then would a late stop show.
        Thread.sleep(1500)
        // The last event for "a" must come before "b" starts downloading.
        assertTrue(seen.indexOfLast { it.startsWith("a ") } < seen.indexOf("b DOWNLOAD_IN_PROGRESS 0"))
    }

    /** Queue rule: installs wait while the store is in the background, then run first in, first out, one at a time. */
    @Test
    fun installQueueWaitsForForegroundThenRunsFirstInFirstOut() {
        val (a, b) = listOf("a", "b").map { update(it, cached = apk) }
        installs.addAppUpdate(a)
        installs.addAppUpdate(b)
        // Both wait because the store is still in the background.
        assertEquals(listOf(INSTALL_PENDING, INSTALL_PENDING), listOf(a.status, b.status))
        StoreApplication.isAppInForeground = true
        installs.resumeInstalls()
        waitUntil { intents.size == 1 }
        assertEquals(listOf(INSTALL_IN_PROGRESS, INSTALL_PENDING), listOf(a.status, b.status))
        // 90 is the install request code, as checked in DownloadInstallTest.
        installs.onInstallIntentResult(90, Activity.RESULT_OK, null)
        waitUntil { intents.size == 2 }
        assertEquals(listOf(FINISHED, INSTALL_IN_PROGRESS), listOf(a.status, b.status))
        // The intents' URIs end in the cache file names, in the order the updates were added.
        assertEquals(listOf(a, b).map { it.cacheFile!!.name }, intents.map { it.data!!.lastPathSegment })
    }

    /** Error rule: an install intent that can't be built gives INSTALL_ERROR and the next queued install still starts. */
    @Test
    fun unbuildableInstallIntentGivesInstallErrorAndNextInstallStarts() {
        val outside = AppUpdate(update("o").appApi, null).apply {
            // Puts the APK under the internal cacheDir instead of externalCacheDir, where the
            // other updates keep theirs.
            prepare(object : ContextWrapper(app) { override fun getExternalCacheDir() = app.cacheDir })
            cacheFile!!.writeBytes(apk)
        }
        val next = update("n", cached = apk)
        installs.addAppUpdate(outside)
        installs.addAppUpdate(next)
        StoreApplication.isAppInForeground = true
        installs.resumeInstalls()
        waitUntil { intents.size == 1 }
        assertEquals(INSTALL_ERROR, outside.status)
        assertEquals(next.cacheFile!!.name, intents.single().data!!.lastPathSegment)
    }

    /** Result rule: RESULT_OK gives FINISHED with the APK deleted; any other code, the installer's failure (1) too, gives INSTALL_ERROR and keeps it. */
    @Test
    fun installResultCodesGiveFinishedOrInstallError() {
        StoreApplication.isAppInForeground = true
        // These are -1, 1, 0 and 2; only -1, RESULT_OK, gives FINISHED.
        for ((code, expected) in listOf(Activity.RESULT_OK to FINISHED, Activity.RESULT_FIRST_USER to INSTALL_ERROR, Activity.RESULT_CANCELED to INSTALL_ERROR, 2 to INSTALL_ERROR)) {
            val update = update("p$code", cached = apk)
            installs.addAppUpdate(update)
            // With foreground already set, adding an update starts its install without
            // resumeInstalls.
            waitUntil { update.status == INSTALL_IN_PROGRESS && intents.size > 0 }
            // Cleared so the next round waits for a fresh intent.
            intents.clear()
            installs.onInstallIntentResult(90, code, null)
            assertEquals(expected, update.status)
            // The APK is kept only when the install fails.
            assertEquals(expected == INSTALL_ERROR, update.cacheFile!!.exists())
        }
    }
}
