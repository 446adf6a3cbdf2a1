package android.support.v4.media.session

import android.hardware.camera2.CameraCharacteristics

object b_2 {
    /** Whether the camera's capabilities hold BACKWARD_COMPATIBLE. */
    fun X(devices: z.CameraDevices, id: String) = devices.metadata(id)
        ?.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) == true
}
