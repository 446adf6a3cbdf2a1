/*
 * Builds the app component on demand: invoking the factory reads the CameraFactory's devices,
 * which must be a CameraDevicesHolder, and wraps its CameraDevices.
 */
package camerapipe

import android.content.Context
import app.camera.factory.CameraFactory

class CameraDevicesHolder(@JvmField val pipe: CameraPipe, @JvmField val devices: CameraDevices)

/** Builds the app component from the factory's camera devices. */
class AppComponentFactory(
    context: Context,
    threadConfig: CameraThreadConfig,
    private val factory: CameraFactory,
    callbacks: Camera2InteropCallbacks,
) : () -> CameraAppComponent {
    /**
     * Throws ClassCastException when factory.devices holds anything other than a
     * CameraDevicesHolder.
     */
    override fun invoke() = CameraAppComponent((factory.devices as CameraDevicesHolder).devices)
}
