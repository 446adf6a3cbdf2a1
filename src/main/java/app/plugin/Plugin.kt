/*
 * Holds the channel plugins' shared state and helpers. Each handler keeps a main-thread Handler
 * and a map from posted waiter Runnables to the MethodResult each must answer, and cancelPending
 * empties that map. Foreground services start through the Context. Location error numbers map to a
 * code and message. Both reply helpers always hand the callback a failed Result carrying a
 * ChannelError.
 */
package app.plugin

import android.content.Context
import android.content.Intent
import android.os.Handler
import app.channel.handlers.ChannelError
import results.MethodResult

/** State of the meeting audio channel: the current owner and the pending waiters. */
class PluginHandler(@JvmField val context: Context, @JvmField val handler: Handler) {
    /**
     * Keyed by each waiter Runnable posted to handler and valued by the MethodResult it will
     * answer; cancelPending casts both sides, so only such pairs may be stored here.
     */
    @JvmField
    val pending = LinkedHashMap<Any, Any>()

    @JvmField
    var owner: String = ""

    /** Removes every pending waiter and answers its result with false. */
    fun cancelPending() {
        // Copies and clears before answering, so a result callback that adds or removes waiters
        // cannot change the map while the loop iterates it.
        val waiters = LinkedHashMap(pending)
        pending.clear()
        for ((waiter, result) in waiters) {
            // Dropping the posted callback stops the waiter from running again and answering the
            // same result a second time.
            handler.removeCallbacks(waiter as Runnable)
            (result as MethodResult).success(false)
        }
    }
}

/**
 * Same waiter map shape as PluginHandler; ForegroundServiceWaiter removes itself from pending once
 * it answers.
 */
class ScreenCaptureHandler(@JvmField val context: Context, @JvmField val handler: Handler) {
    @JvmField
    val pending = LinkedHashMap<Any, Any>()
}

object ServiceStarter {
    fun startForegroundService(context: Context, intent: Intent) {
        // The started service must call startForeground soon after, as Android requires for
        // services started this way.
        context.startForegroundService(intent)
    }
}

object PluginSupport {
    /**
     * Only numbers 2 and 3 exist; getValue throws NoSuchElementException for any other number, so
     * errorCode(1) fails instead of returning null.
     */
    private val errors = mapOf(
        2 to ("ERROR_WHILE_ACQUIRING_POSITION" to "An unexpected error occurred while trying to acquire the device's position."),
        3 to ("LOCATION_SERVICES_DISABLED" to "Location services are disabled. To receive location updates the location services should be enabled."),
    )

    fun errorCode(n: Int) = errors.getValue(n).first

    fun errorMessage(n: Int) = errors.getValue(n).second

    /**
     * The callback runs at once on the caller's thread with the error wrapped unchanged in a
     * failed Result.
     */
    fun replyFailure(error: ChannelError, apiName: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    /**
     * Wraps the three strings in a new ChannelError, details becoming its details value, and fails
     * the callback with it before returning.
     */
    fun replyChannelError(code: String, message: String, details: String, apiName: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(ChannelError(code, message, details)))
    }
}

/**
 * Single-method interface, so a Kotlin lambda can implement it; input and result may both be null.
 */
fun interface FutureFunction {
    fun call(input: Any?): Any?
}

/**
 * Keeps a factory object and an int kind, both fixed at construction.
 */
class B_2(@JvmField val factory: Any, @JvmField val kind: Int)
