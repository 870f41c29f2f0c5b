/*
 * Downloads a URL into a file on the calling thread with OkHttp and reports the outcome through
 * the Listener carried in DownloadInfo. DownloadInfo is mutable state shared with the caller. The
 * caller can set canceled to stop the loop, while the downloader writes progress and error into
 * it. onError fires wherever a failure is recorded, and the finally block calls onComplete only if
 * error is still null.
 */
package com.briledor.android.store.api

import app.util.AppLog
import app.util.CoroutineRunner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileDownloader {

    interface Listener {
        fun onComplete(downloader: FileDownloader, downloadInfo: DownloadInfo)
        fun onError(downloader: FileDownloader, downloadInfo: DownloadInfo)
        fun onProgress(downloader: FileDownloader, downloadInfo: DownloadInfo)
    }

    data class DownloadInfo(val url: String, val file: File, val listener: Listener?, val tag: Any?) {
        var error: Throwable? = null
        var canceled = false
        /**
         * Stays -1 until the first chunk arrives, then holds a whole percentage.
         */
        var progress = -1
    }

    fun download(downloadInfo: DownloadInfo) {
        val url = downloadInfo.url
        val file = downloadInfo.file
        val listener = downloadInfo.listener

        if (file.exists()) {
            file.delete()
        }

        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {

            // Get response
            val response = call.execute()
            val body: ResponseBody? = response.body()

            // Only an exact 200 with a body counts as success. Any other status, redirects
            // included, takes the error path below.
            if (response.code() == 200 && null != body) {
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                val data = ByteArray(8096)
                val size = body.contentLength()
                var read: Int
                var total: Long = 0
                var progress = -1
                while (true) {
                    // Cancellation is checked before every read. The exception lands in the catch
                    // block, which sets error, so the listener gets onError instead of onComplete.
                    if (downloadInfo.canceled) throw DownloadCanceledException()
                    read = inputStream.read(data)
                    if (read < 0) break
                    total += read
                    outputStream.write(data, 0, read)
                    // For example, 2,500 of 10,000 bytes gives 25. onProgress fires only when this
                    // whole percentage rises, not on every chunk.
                    val newProgress = (total * 100 / size).toInt()
                    if (newProgress > progress) {
                        progress = newProgress
                        downloadInfo.progress = progress
                        listener?.onProgress(this, downloadInfo)
                    }
                }
                // This return still runs finally, which closes both streams and calls onComplete
                // because error is still null.
                return
            }

            // Not valid code
            downloadInfo.error = Exception(
                when {
                    response.code() != 200 -> "Response code != 200"
                    null == body -> "Body null"
                    else -> "Unknown"
                }
            )
            AppLog.log("FileDownloader", "download: ", downloadInfo.error)
            // The body is never read here, so it is closed to release the connection.
            body?.close()
            listener?.onError(this, downloadInfo)
            return
        } catch (e: Exception) {
            AppLog.log("FileDownloader", "download: ", e)
            downloadInfo.error = e
            listener?.onError(this, downloadInfo)
        } finally {
            // Runs on every path, so both streams are closed whether the download succeeded,
            // failed or was canceled.
            CoroutineRunner.closeSafely {
                inputStream?.close()
                outputStream?.close()
            }
            if (null == downloadInfo.error && null != listener) {
                listener.onComplete(this, downloadInfo)
            }
        }
    }

    class DownloadCanceledException : Exception("Download canceled")
}
