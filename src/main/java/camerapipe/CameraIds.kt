/*
 * Turns CameraManager's id strings into CameraId values, keeping the manager's order.
 */
package camerapipe

import android.hardware.camera2.CameraAccessException

object CameraIds {
    /** The camera ids, or null when listing them fails. */
    fun list(devices: CameraDevices): List<CameraId>? = try {
        devices.manager.cameraIdList.map { CameraId(it) }
    } catch (e: CameraAccessException) {
        null
    }
}
