package M

import androidx.camera.core.impl.CameraInfoInternal
import java.util.concurrent.Executor

class f_2(@JvmField val a: Executor)

class G_2(private val info: CameraInfoInternal) {
    fun q() = info
}

class S_2(message: String) : RuntimeException(message)
