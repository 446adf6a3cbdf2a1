/*
 * A camera exposes the CameraInfoInternal it was built with; the thread config carries the camera
 * executor, and shutdown errors are unchecked.
 */
package camerapipe

import androidx.camera.core.impl.CameraInfoInternal
import java.util.concurrent.Executor

class CameraThreadConfig(@JvmField val cameraExecutor: Executor)

class CameraInternal(private val info: CameraInfoInternal) {
    fun cameraInfo() = info
}

class ShutdownException(message: String) : RuntimeException(message)
