/*
 * Single-method callback run when a screen flash completes.
 */
package listeners

fun interface FlashCompletionListener {
    fun onCompleted()
}
