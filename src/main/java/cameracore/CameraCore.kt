/*
 * Shares future completers between camera pieces and runs fetch work. CallbackRunnable, for kind
 * 2, calls a FetchRequest's Callable and settles the completer with its value or thrown Exception.
 * The registry keeps a lock object beside its completer, and the image interfaces let a listener
 * pull the latest image from a source.
 */
package cameracore

import futures.FutureCompleter
import loader.FetchRequest

class CameraRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    var completer: FutureCompleter? = null
}

/** Kind 2 runs a FetchRequest's work and completes the completer with its value or exception. */
class CallbackRunnable(private val kind: Int, private val target: Any, private val completer: FutureCompleter) : Runnable {
    override fun run() {
        // Any kind other than 2 does nothing, leaving the completer unsettled.
        when (kind) {
            2 -> try {
                completer.set((target as FetchRequest).work.call())
            } catch (e: Exception) {
                // Only Exception is caught; an Error thrown by the work leaves run and the
                // completer stays unsettled.
                completer.setException(e)
            }
        }
    }
}

fun interface ImageAvailableSource {
    fun acquireLatestImage(): Any?
}

fun interface ImageListener {
    fun onImageAvailable(source: ImageAvailableSource)
}
