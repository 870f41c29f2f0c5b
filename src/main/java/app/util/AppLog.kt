package app.util

import android.util.Log

/**
 * App-wide logging over android.util.Log: log, d and debug write debug lines, e and error write
 * error lines.
 */
object AppLog {

    fun log(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) Log.d(tag, message, throwable) else Log.d(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        e(tag, message, throwable)
    }
}
