package r

import android.content.Context
import app.camera.factory.CameraFactory

class d_2(@JvmField val a: z.x_2, @JvmField val b: z.CameraDevices)

/** Builds the app component from the factory's camera devices. */
class e_2(context: Context, threadConfig: M.f_2, private val factory: CameraFactory, callbacks: v4.a_2) : () -> v.a_2 {
    override fun invoke() = v.a_2((factory.devices as d_2).b)
}
