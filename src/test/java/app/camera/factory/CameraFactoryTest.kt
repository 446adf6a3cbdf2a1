package app.camera.factory

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.impl.CameraInfoInternal
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraFactoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameras = context.getSystemService(CameraManager::class.java)!!
    private val back = CameraCharacteristics.LENS_FACING_BACK

    @Before
    fun addCameras() {
        val compatible = intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        for ((id, facing, capabilities) in listOf(Triple("0", back, null), Triple("1", CameraCharacteristics.LENS_FACING_FRONT, null), Triple("2", back, compatible), Triple("3", back, intArrayOf()))) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            capabilities?.let { shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, it) }
            shadowOf(cameras).addCamera(id, characteristics)
        }
    }

    private fun factory(selector: G.u_2?) =
        CameraFactory(lazy { z.x_2(context) }, context, M.f_2(Executor { it.run() }), v4.a_2(), selector, null, null)

    @Test
    fun listsFiltersAndCreatesCameras() {
        val factory = factory(null)
        assertEquals(setOf("0", "1", "2"), factory.getAvailableCameraIds())
        assertEquals("2", factory.create("2").q().cameraId)
        val stored = factory.availableCameraIds
        factory.updateCameraList(listOf("0", "1", "2"))
        assertSame(stored, factory.availableCameraIds)
        factory.updateCameraList(listOf("0"))
        assertEquals(setOf("0"), factory.getAvailableCameraIds())

        shadowOf(cameras).removeCamera("2")
        assertEquals(false, (factory.cameraStateMonitor as B3.f_2).states["2"])
    }

    @Test
    fun selectorPicksAndOrdersCameras() {
        val reversing = object : G.u_2(back) {
            override fun a(infos: List<CameraInfoInternal>) = infos.reversed()
        }
        assertEquals(listOf("2", "0"), factory(reversing).getAvailableCameraIds().toList())
        assertEquals(listOf("0", "2"), factory(G.u_2(back)).getAvailableCameraIds().toList())

        val failing = object : G.u_2(back) {
            override fun a(infos: List<CameraInfoInternal>): List<CameraInfoInternal> = throw IllegalStateException("no camera")
        }
        val error = assertThrows(G.p0_2::class.java) { factory(failing) }
        assertEquals("no camera", error.cause!!.message)
    }

    @Test
    fun secondConstructorWiresItsAdapter() {
        val adapter = f1.G_2("unit")
        val factory = CameraFactory(adapter, f1.D_2(), F_2(), 1, 2, 3, 4)
        val (key, listener) = factory.cameraStateMonitor as Pair<*, *>
        assertEquals("unit", key)
        assertSame(factory, (listener as b1.m_2).a)
        assertEquals(listOf(1, 2, 3, 4), listOf((factory.cameraAppComponent as b1.z_2).b, (factory.availableCameraIds as A_2).b, (factory.lock as app.plugin.B_2).b, (factory.shutdown as C_2).b))
        assertSame(factory.cameraSelector, adapter.n.observers.single())
        assertSame(factory, (factory.cameraSelector as b1.y_2).a)
    }
}
