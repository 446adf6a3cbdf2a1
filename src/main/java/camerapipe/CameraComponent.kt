/*
 * Wraps camera devices for listing, and builds on demand a CameraInternal whose info reports the
 * module's id and that camera's lens facing.
 */
package camerapipe

import androidx.camera.core.impl.CameraInfoInternal
import java.util.function.Supplier

/** The app component: the camera devices that cameras are listed and built from. */
class CameraAppComponent(@JvmField val devices: CameraDevices) {
    fun cameraDevices() = devices
}

/** A camera component: camera builds the camera for the module's id. */
class CameraComponent(devices: CameraDevices, module: CameraModule, config: CameraConfig?) {
    @JvmField
    val camera = Supplier {
        CameraInternal(
            object : CameraInfoInternal {
                override val cameraId = module.cameraId
                override val lensFacing = devices.lensFacing(module.cameraId)
            }
        )
    }
}
