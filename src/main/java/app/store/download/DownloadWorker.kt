/*
 * Downloads app update APKs one at a time from a waiting list and reports each one's status,
 * success or failure to the listener. enqueueUpdate adds an item and calls notifyChange; the
 * property callback then runs handleAppUpdateStack, which starts a coroutine only when no download
 * job is active. Each path through that coroutine clears downloadJob and currentDownload and calls
 * handleAppUpdateStack again, so the next item starts only after the previous one ends.
 * FileDownloader reports back through onProgress, onComplete and onError, which find the AppUpdate
 * through the DownloadInfo tag.
 */
package app.store.download

import android.content.Context
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import app.store.updateitem.AppUpdate
import app.ui.ext.show
import app.util.AppLog
import app.util.CoroutineRunner
import app.util.Md5Verifier
import com.briledor.android.store.api.FileDownloader
import kotlinx.coroutines.Job
import java.util.Stack

class DownloadWorker(private val context: Context, var listener: DownloadListener?): FileDownloader.Listener {
    companion object {
        private const val LOG = "DownloadWorker"
    }

    interface DownloadListener {
        fun onAppUpdateChanged(appUpdate: AppUpdate)
        fun onDownloadFinished(appUpdate: AppUpdate)
        fun onDownloadFailed(appUpdate: AppUpdate, error: Throwable?)
    }

    private val downloader = FileDownloader()

    /**
     * Items are inserted at index 0 and popped from the end, so the list is worked first in, first
     * out: enqueuing A then B gives [B, A], and pop returns A.
     */
    private val appUpdateStack = ObservableField(Stack<AppUpdate>())
    private var downloadJob: Job? = null
    private var currentDownload: FileDownloader.DownloadInfo? = null

    init {
        // Only enqueueUpdate calls notifyChange, so removing an item never triggers a new start
        // from here.
        appUpdateStack.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                handleAppUpdateStack()
            }
        })
    }

    /**
     * Null whenever no DownloadInfo is active, including while a queued item waits.
     */
    private val currentAppUpdate
        get() = currentDownload?.tag as? AppUpdate

    override fun onComplete(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        val appUpdate = downloadInfo.tag as? AppUpdate
        AppLog.log(LOG, "onDownloadCompleted: ${appUpdate?.appName}")
        appUpdate?.let {
            // A download that finishes normally still counts as failed unless the file matches the
            // variant's MD5.
            if (hasMatchingChecksum(it)) {
                listener?.onDownloadFinished(it)
            } else {
                listener?.onDownloadFailed(it, Exception("Downloaded APK checksum mismatch"))
            }
        }
    }

    private fun hasMatchingChecksum(appUpdate: AppUpdate): Boolean {
        // Without a variant or a cache file there is nothing to compare, so the check fails.
        val androidApiVariant = appUpdate.findAbiVariant() ?: return false
        val cacheFile = appUpdate.cacheFile ?: return false
        return cacheFile.exists() && Md5Verifier.verify(androidApiVariant.md5, cacheFile)
    }

    override fun onError(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        val appUpdate = downloadInfo.tag as? AppUpdate
        AppLog.log(LOG, "onDownloadError: ${appUpdate?.appName}")
        appUpdate?.let { listener?.onDownloadFailed(it, downloadInfo.error) }
    }

    override fun onProgress(fileDownloader: FileDownloader, downloadInfo: FileDownloader.DownloadInfo) {
        val appUpdate = downloadInfo.tag as? AppUpdate
        AppLog.log(LOG, "onDownloadProgress: ${appUpdate?.appName}")
        appUpdate?.let { updateStatus(it) { au -> au.downloadProgress = downloadInfo.progress } }
    }

    fun enqueueUpdate(appUpdate: AppUpdate) {
        // Duplicates are found by equality, both in the waiting list and in the active download,
        // and the user is shown a message.
        if (appUpdateStack.get()!!.contains(appUpdate) || currentAppUpdate == appUpdate) {
            show(context, "Already in download or in stack")
        } else {

            // The pending status is reported before the push, so the listener sees it before the
            // callback can move the item to in progress.
            updateStatus(appUpdate) { au -> au.status = AppUpdate.AppUpdateStatus.DOWNLOAD_PENDING }
            appUpdateStack.get()!!.add(0, appUpdate)
            appUpdateStack.notifyChange()
        }
    }

    private fun handleAppUpdateStack() {
        AppLog.log(LOG, "handleAppUpdateStack: downloadJob=$downloadJob")
        // A non-null job means a download is running; that coroutine will call this method again
        // when it finishes.
        if (downloadJob == null) {
            if (appUpdateStack.get()!!.empty()) {
                AppLog.log(LOG, "handleAppUpdateStack: Nothing to do")
            } else {
                downloadJob = startAppUpdateDownload(appUpdateStack.get()!!.pop())
            }
        }
    }

    val hasPendingWork get() = currentAppUpdate != null || !appUpdateStack.get()!!.isEmpty()

    fun removeAppUpdate(appUpdate: AppUpdate) {
        AppLog.log(LOG, "removeDownloadAppUpdate: ${appUpdate.appName}")
        // A queued item that is removed has not started, so only its status is reset to
        // firstStatus.
        if (appUpdateStack.get()!!.remove(appUpdate)) {
            updateStatus(appUpdate) { au -> au.status = au.firstStatus }
        } else if (appUpdate == currentAppUpdate) {
            // The running download stops at its next read and then frees its slot itself.
            currentDownload?.canceled = true
            updateStatus(appUpdate) { au -> au.status = au.firstStatus }
        }
    }

    private fun startAppUpdateDownload(appUpdate: AppUpdate): Job {
        return CoroutineRunner.launch {
            updateStatus(appUpdate) {
                it.status = AppUpdate.AppUpdateStatus.DOWNLOAD_IN_PROGRESS
                it.downloadProgress = 0
            }
            val androidApiVariant = appUpdate.findAbiVariant()
            val cacheFile = appUpdate.cacheFile
            if (androidApiVariant == null) {
                listener?.onDownloadFailed(appUpdate, Exception("No APK available"))
                // The job and current download are cleared before the next pop; otherwise the
                // non-null job would block every later item.
                downloadJob = null
                currentDownload = null
                handleAppUpdateStack()
            } else if (cacheFile != null && (cacheFile.exists() || cacheFile.parentFile?.canWrite() == true)) {
                currentDownload = FileDownloader.DownloadInfo(androidApiVariant.url, cacheFile, this@DownloadWorker, appUpdate)
                AppLog.log(LOG, "startAppUpdateDownload: start ${appUpdate.appName}")
                // An already cached APK with a matching checksum is reused instead of downloaded again
                if (cacheFile.exists() && Md5Verifier.verify(androidApiVariant.md5, cacheFile))  {
                    listener?.onDownloadFinished(appUpdate)
                } else {
                    // The state is cleared right after this call returns, while any result is
                    // reported through the FileDownloader callbacks.
                    downloader.download(currentDownload!!)
                }
                AppLog.log(LOG, "startAppUpdateDownload: finish ${appUpdate.appName}")
                downloadJob = null
                currentDownload = null
                handleAppUpdateStack()
            } else {
                listener?.onDownloadFailed(appUpdate, Exception("Local APK cannot be written"))
                downloadJob = null
                currentDownload = null
                handleAppUpdateStack()
            }
        }
    }

    /**
     * Every status change goes through here, so the listener hears about each change made in this
     * class.
     */
    private fun updateStatus(appUpdate: AppUpdate, block: (AppUpdate) -> Unit) {
        block.invoke(appUpdate)
        listener?.onAppUpdateChanged(appUpdate)
    }

}
