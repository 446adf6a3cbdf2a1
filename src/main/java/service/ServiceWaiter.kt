/*
 * Polls a foreground service's static state on a Handler until a condition holds or a deadline
 * passes, then answers one method result. The audio waiter also needs the service's active owner
 * to match and, when asked, an active microphone; the screen-capture waiter needs only the service
 * running. Each waiter removes itself from its handler's pending map when done, the same map
 * cancelPending empties.
 */
package service

import android.os.Handler
import android.os.SystemClock
import app.plugin.PluginHandler
import app.plugin.ScreenCaptureHandler
import com.caltalix.app.MeetingAudioForegroundService
import results.MethodResult

/**
 * Checks every 100 ms until ready() holds or the uptime deadline passes, then leaves the waiters
 * map and answers the result with whether it became ready.
 */
abstract class ServiceWaiter(
    private val handler: Handler,
    private val waiters: MutableMap<Any, Any>,
    private val result: MethodResult,
    private val deadline: Long,
) : Runnable {
    abstract fun ready(): Boolean

    override fun run() {
        // Checked before the deadline, so a condition met at the last check still answers true.
        val ready = ready()
        // deadline is in SystemClock.uptimeMillis time; example: deadline 1000, not ready at
        // uptime 950 reposts, while uptime 1000 answers false.
        if (!ready && SystemClock.uptimeMillis() < deadline) {
            handler.postDelayed(this, 100)
            return
        }
        // Removed before answering, so a later cancelPending cannot answer the same result again.
        waiters.remove(this)
        result.success(ready)
    }
}

class AudioServiceWaiter(
    target: PluginHandler,
    private val owner: String,
    private val withMicrophone: Boolean,
    result: MethodResult,
    deadline: Long,
) : ServiceWaiter(target.handler, target.pending, result, deadline) {
    /**
     * withMicrophone false skips the microphone check.
     */
    override fun ready() = MeetingAudioForegroundService.running &&
        MeetingAudioForegroundService.activeOwner == owner &&
        (!withMicrophone || MeetingAudioForegroundService.microphoneActive)
}

class ForegroundServiceWaiter(target: ScreenCaptureHandler, result: MethodResult, deadline: Long) :
    ServiceWaiter(target.handler, target.pending, result, deadline) {
    override fun ready() = MeetingAudioForegroundService.running
}
