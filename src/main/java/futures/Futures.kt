/*
 * FutureCompleter settles a Guava SettableFuture by value or exception, and FutureResolver hands
 * such a completer to an object and returns any value.
 */
package futures

import com.google.common.util.concurrent.SettableFuture

/** Completes the future it was handed. */
class FutureCompleter(@JvmField val future: SettableFuture<Any?>) {
    /**
     * SettableFuture returns false and ignores the call when the future is already done.
     */
    fun set(value: Any?) = future.set(value)

    fun setException(throwable: Throwable) = future.setException(throwable)
}

fun interface FutureResolver {
    fun attachCompleter(completer: FutureCompleter): Any
}
