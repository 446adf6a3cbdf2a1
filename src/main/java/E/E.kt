package E

import android.hardware.camera2.CameraAccessException

object c_2 {
    /** The camera ids, or null when listing them fails. */
    fun a(devices: z.CameraDevices): List<z.o_2>? = try {
        devices.manager.cameraIdList.map { z.o_2(it) }
    } catch (e: CameraAccessException) {
        null
    }
}
