/*
 * Two camera checks read from CameraDevices metadata: which camera id to skip for a lens facing,
 * and whether a camera lists the backward-compatible capability. The second gives false when the
 * metadata or its capabilities entry is missing, since null == true is false.
 */
package camerapipe

import android.hardware.camera2.CameraCharacteristics

object CameraQuirks {
    /** The camera to skip for the selector's lens facing, or null. */
    fun skippedCameraId(devices: CameraDevices, facing: Int): String? = when {
        // Example: for LENS_FACING_BACK, when camera 0 faces back, camera 1 is skipped;
        // lensFacing("0") runs only for a back facing and throws if camera 0 has no metadata.
        facing == CameraCharacteristics.LENS_FACING_BACK && devices.lensFacing("0") == facing -> "1"
        // Mirror case: for LENS_FACING_FRONT, when camera 1 faces front, camera 0 is skipped; any
        // other facing gives null.
        facing == CameraCharacteristics.LENS_FACING_FRONT && devices.lensFacing("1") == facing -> "0"
        else -> null
    }

    /** Whether the camera's capabilities hold BACKWARD_COMPATIBLE. */
    fun isBackwardCompatible(devices: CameraDevices, id: String) = devices.metadata(id)
        ?.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) == true
}
