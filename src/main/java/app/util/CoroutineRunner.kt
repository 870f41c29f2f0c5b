package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One process-wide scope for background work. A SupervisorJob keeps one failed job from
 * cancelling the others.
 */
object CoroutineRunner {

    private const val TAG = "CoroutineRunner"

    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Runs block on the IO dispatcher, for blocking work such as downloads and file hashing.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(Dispatchers.IO, block = block)

    /**
     * Runs block on the Default dispatcher, for CPU-bound background work.
     */
    fun run(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(Dispatchers.Default, block = block)

    /**
     * Runs block and logs any exception instead of throwing it, e.g. when closing streams.
     */
    fun closeSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            AppLog.e(TAG, "closeSafely: ", e)
        }
    }
}
