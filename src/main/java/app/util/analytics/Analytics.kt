package app.util.analytics

import android.content.Context
import app.util.AppLog

/**
 * Stand-in for the analytics service, which can't be had in this build: every event, user
 * property and exception is only recorded through AppLog. Event params come in pairs: key, value,
 * key, value…
 */
object Analytics {

    private const val TAG = "Analytics"

    fun trackEvent(context: Context?, event: String, vararg params: String?) {
        logEvent(context, event, *params)
    }

    fun logEvent(context: Context?, event: String, vararg params: String?) {
        AppLog.log(TAG, "event: $event ${formatParams(params)}")
    }

    fun setUserProperties(context: Context?, properties: Map<String, String?>) {
        properties.forEach { (name, value) -> setUserProperty(context, name, value) }
    }

    fun setUserProperty(context: Context?, name: String, value: String?) {
        AppLog.log(TAG, "user property: $name=$value")
    }

    fun logException(throwable: Throwable) {
        AppLog.error(TAG, "exception: ${throwable.message}", throwable)
    }

    /**
     * e.g. ("package_name", "a.b", "exception") gives {package_name=a.b, exception=null}.
     */
    private fun formatParams(params: Array<out String?>): String =
        params.toList().chunked(2).joinToString(", ", "{", "}") { "${it[0]}=${it.getOrNull(1)}" }
}
