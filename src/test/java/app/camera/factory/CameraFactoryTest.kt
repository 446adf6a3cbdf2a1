/*
 * Checks the camera factory against four Robolectric cameras: 0 faces back and 1 front, both
 * without a capabilities entry; 2 faces back and is backward compatible; 3 faces back with an
 * empty capabilities list. Each factory gets a lazily made CameraPipe and an executor that runs
 * tasks on the calling thread. The tests cover listing and updating ids, availability tracking,
 * selector filtering, ordering and failure, and how the second constructor wires its adapter and
 * records.
 */
package app.camera.factory

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.impl.CameraInfoInternal
import app.plugin.B_2
import cameraadapter.AdapterCallback
import cameraadapter.CameraAdapter
import cameraadapter.FactoryListener
import cameraadapter.FactoryObserver
import camerapipe.Camera2InteropCallbacks
import camerapipe.CameraPipe
import camerapipe.CameraSelector
import camerapipe.CameraStateMonitor
import camerapipe.CameraThreadConfig
import camerapipe.InitializationException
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
        // Each triple is an id, a lens facing and an optional capabilities array.
        for ((id, facing, capabilities) in listOf(Triple("0", back, null), Triple("1", CameraCharacteristics.LENS_FACING_FRONT, null), Triple("2", back, compatible), Triple("3", back, intArrayOf()))) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            // For cameras 0 and 1 the capabilities key stays unset.
            capabilities?.let { shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, it) }
            shadowOf(cameras).addCamera(id, characteristics)
        }
    }

    /**
     * The Executor runs each task at once on the calling thread, so queued work finishes before
     * the call returns.
     */
    private fun factory(selector: CameraSelector?) =
        CameraFactory(lazy { CameraPipe(context) }, context, CameraThreadConfig(Executor { it.run() }), Camera2InteropCallbacks(), selector, null, null)

    @Test
    fun listsFiltersAndCreatesCameras() {
        val factory = factory(null)
        // Camera 3 is expected to be left out.
        assertEquals(setOf("0", "1", "2"), factory.getAvailableCameraIds())
        assertEquals("2", factory.create("2").cameraInfo().cameraId)
        val stored = factory.availableCameraIds
        // Updating with the same ids must keep the very same stored object.
        factory.updateCameraList(listOf("0", "1", "2"))
        assertSame(stored, factory.availableCameraIds)
        // Shrinking to just 0 must narrow the listed ids.
        factory.updateCameraList(listOf("0"))
        assertEquals(setOf("0"), factory.getAvailableCameraIds())

        // Removing camera 2 is expected to reach the state monitor as an unavailable event,
        // recorded as false.
        shadowOf(cameras).removeCamera("2")
        assertEquals(false, (factory.cameraStateMonitor as CameraStateMonitor).states["2"])
    }

    @Test
    fun selectorPicksAndOrdersCameras() {
        val reversing = object : CameraSelector(back) {
            // Reverses instead of filtering, so the selector's output order decides the listed
            // order.
            override fun filter(infos: List<CameraInfoInternal>) = infos.reversed()
        }
        assertEquals(listOf("2", "0"), factory(reversing).getAvailableCameraIds().toList())
        // The plain back selector keeps camera order: 0 then 2.
        assertEquals(listOf("0", "2"), factory(CameraSelector(back)).getAvailableCameraIds().toList())

        val failing = object : CameraSelector(back) {
            override fun filter(infos: List<CameraInfoInternal>): List<CameraInfoInternal> = throw IllegalStateException("no camera")
        }
        // A selector exception during construction must surface as InitializationException with
        // the original as its cause.
        val error = assertThrows(InitializationException::class.java) { factory(failing) }
        assertEquals("no camera", error.cause!!.message)
    }

    @Test
    fun secondConstructorWiresItsAdapter() {
        val adapter = CameraAdapter("unit")
        // Numbers 1 to 4 must become the kinds of the four records, in the order checked below.
        val factory = CameraFactory(adapter, AdapterCallback(), MonitorStorage(), 1, 2, 3, 4)
        // MonitorStorage.monitor returns a Pair, so the monitor splits into key and listener.
        val (key, listener) = factory.cameraStateMonitor as Pair<*, *>
        assertEquals("unit", key)
        assertSame(factory, (listener as FactoryListener).factory)
        assertEquals(listOf(1, 2, 3, 4), listOf((factory.cameraAppComponent as b1.z_2).kind, (factory.availableCameraIds as A_2).kind, (factory.lock as B_2).kind, (factory.shutdown as C_2).kind))
        // The adapter must hold exactly one observer, the factory's selector field.
        assertSame(factory.cameraSelector, adapter.observers.single())
        assertSame(factory, (factory.cameraSelector as FactoryObserver).factory)
    }
}
