/*
 * Filters camera infos by lens facing; filter is open so a subclass can reorder or replace the
 * selection, and initialization failures wrap their cause.
 */
package camerapipe

import androidx.camera.core.impl.CameraInfoInternal

class InitializationException(cause: Throwable) : Exception(cause)

/** Selects the cameras with the given lens facing, keeping their order. */
open class CameraSelector(private val facing: Int) {
    fun lensFacing() = facing

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    open fun filter(infos: List<CameraInfoInternal>): List<CameraInfoInternal> = infos.filter { it.lensFacing == facing }
}

class CameraCoordinator
