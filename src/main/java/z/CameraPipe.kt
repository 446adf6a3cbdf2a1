package z

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The camera pipe: b() gives its camera devices. */
class x_2(context: Context) {
    private val devices = CameraDevices(context.getSystemService(CameraManager::class.java)!!)

    fun b() = devices
}

/** The camera devices of Android's CameraManager. */
class CameraDevices(@JvmField val manager: CameraManager) {
    private val backend = CameraBackend(CameraStatus(manager))

    fun d() = backend

    /** Null when the camera has no metadata. */
    fun metadata(id: String): CameraCharacteristics? = runCatching { manager.getCameraCharacteristics(id) }.getOrNull()

    fun lensFacing(id: String): Int =
        checkNotNull(metadata(id)?.get(CameraCharacteristics.LENS_FACING)) { "No metadata for camera $id" }
}

class CameraBackend(@JvmField val b: CameraStatus)

/** k: each camera id with whether it is available, as CameraManager reports it. */
class CameraStatus(manager: CameraManager) {
    @JvmField
    val k: Flow<Pair<String, Boolean>> = callbackFlow {
        val callback = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                trySend(cameraId to true)
            }

            override fun onCameraUnavailable(cameraId: String) {
                trySend(cameraId to false)
            }
        }
        manager.registerAvailabilityCallback(callback, Handler(Looper.getMainLooper()))
        awaitClose { manager.unregisterAvailabilityCallback(callback) }
    }
}

/** A camera id, its value in a. */
class o_2(@JvmField val a: String) {
    companion object {
        fun a(id: String) = o_2(id)
    }
}
