/*
 * Holds at most one pending flash listener; complete calls it once and clears it, so a second
 * complete does nothing.
 */
package flash

import listeners.FlashCompletionListener

class ScreenFlashState {
    @JvmField
    val lock = Any()

    @JvmField
    var pendingListener: FlashCompletionListener? = null

    fun complete() {
        pendingListener?.onCompleted()
        pendingListener = null
    }
}
