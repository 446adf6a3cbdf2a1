package v

import androidx.camera.core.impl.CameraInfoInternal
import java.util.function.Supplier

/** The app component: a() and b give the camera devices that cameras are built from. */
class a_2(@JvmField val b: z.CameraDevices) {
    fun a() = b
}

/** A camera component: z builds the camera for the module's id. */
class b_2(devices: z.CameraDevices, module: c1.a_2, config: A.k0_2?) {
    @JvmField
    val z = Supplier<Any> {
        M.G_2(
            object : CameraInfoInternal {
                override val cameraId = module.a
                override val lensFacing = devices.lensFacing(module.a)
            }
        )
    }
}
