package G

import androidx.camera.core.impl.CameraInfoInternal

class p0_2(cause: Throwable) : Exception(cause)

/** Selects the cameras with the given lens facing, keeping their order. */
open class u_2(private val facing: Int) {
    fun b() = facing

    open fun a(infos: List<CameraInfoInternal>): List<CameraInfoInternal> = infos.filter { it.lensFacing == facing }
}

class B_2
