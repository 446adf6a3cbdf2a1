/*
 * Wraps Android's CameraManager. The pipe gets it from the Context, CameraDevices reads each
 * camera's characteristics and lens facing, and CameraStatus turns the manager's availability
 * callbacks into a Flow of id and availability pairs. The backend and its status are built once
 * with the devices, but the flow registers a callback only while it is collected. metadata uses
 * runCatching, so any exception, such as an unknown id, becomes null.
 */
package camerapipe

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The camera pipe: cameraDevices() gives its camera devices. */
class CameraPipe(context: Context) {
    /**
     * The !! makes construction throw when the Context gives no CameraManager.
     */
    private val devices = CameraDevices(context.getSystemService(CameraManager::class.java)!!)

    fun cameraDevices() = devices
}

/** The camera devices of Android's CameraManager. */
class CameraDevices(@JvmField val manager: CameraManager) {
    /**
     * Built once per CameraDevices, so every caller of backend() gets the same status object.
     */
    private val backend = CameraBackend(CameraStatus(manager))

    fun backend() = backend

    /** Null when the camera has no metadata. */
    fun metadata(id: String): CameraCharacteristics? = runCatching { manager.getCameraCharacteristics(id) }.getOrNull()

    /**
     * checkNotNull throws IllegalStateException with the id in its message when metadata or its
     * LENS_FACING entry is missing; otherwise the result is a CameraCharacteristics LENS_FACING
     * constant.
     */
    fun lensFacing(id: String): Int =
        checkNotNull(metadata(id)?.get(CameraCharacteristics.LENS_FACING)) { "No metadata for camera $id" }
}

class CameraBackend(@JvmField val status: CameraStatus)

/** Each camera id with whether it is available, as CameraManager reports it. */
class CameraStatus(manager: CameraManager) {
    @JvmField
    val availability: Flow<Pair<String, Boolean>> = callbackFlow {
        val callback = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                // trySend never suspends; when the channel cannot take the pair, it is dropped
                // instead of blocking the callback thread.
                trySend(cameraId to true)
            }

            override fun onCameraUnavailable(cameraId: String) {
                trySend(cameraId to false)
            }
        }
        // Callbacks run through a main-looper Handler, so events arrive only as the main thread
        // works through its queue.
        manager.registerAvailabilityCallback(callback, Handler(Looper.getMainLooper()))
        // Keeps the producer suspended until collection stops, then removes the callback so the
        // manager no longer holds it.
        awaitClose { manager.unregisterAvailabilityCallback(callback) }
    }
}

/** A camera id. */
class CameraId(@JvmField val value: String) {
    companion object {
        fun of(id: String) = CameraId(id)
    }
}
