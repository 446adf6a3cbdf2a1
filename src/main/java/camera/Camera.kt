/*
 * Defines a capture error carrying an int code and cause, and a one-method async transform
 * returning a ListenableFuture.
 */
package camera

import com.google.common.util.concurrent.ListenableFuture

class CaptureError(@JvmField val code: Int, message: String, cause: Throwable?) : Exception(message, cause)

fun interface AsyncTransform {
    fun apply(input: Any?): ListenableFuture<*>
}
