/*
 * Checks Android log levels for the camera code and shares one cached thread pool as the
 * background executor.
 */
package camerapipe

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The camera code's log switches and background executor. */
object CameraLog {
    /**
     * Cached pool: threads are made on demand and reused, and idle ones end after a while.
     */
    private val executor = Executors.newCachedThreadPool()

    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    /**
     * Uses the fixed tag CXCP, unlike isDebugEnabled, which takes the caller's tag.
     */
    fun isErrorEnabled() = Log.isLoggable("CXCP", Log.ERROR)

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun backgroundExecutor(): Executor = executor
}
