package app.camera.factory

import android.content.Context
import android.util.Log
import androidx.camera.core.impl.CameraInfoInternal
import com.google.common.base.Preconditions
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Keeps the set of available camera IDs and creates cameras for them.
 *
 * The fields are shared by two construction paths, so they are typed loosely.
 */
@Suppress("UNCHECKED_CAST")
class CameraFactory {
    /**
     * Holds the Lazy from the first constructor or the adapter from the second, so each reader
     * casts to the type its own path stored.
     */
    @JvmField
    val appComponent: Any

    @JvmField
    val cameraSelector: Any?

    @JvmField
    val config: Any?

    @JvmField
    val coordinator: Any?

    @JvmField
    val devices: Any

    @JvmField
    val cameraAppComponent: Any

    @JvmField
    var availableCameraIds: Any

    @JvmField
    val lock: Any

    @JvmField
    val shutdown: Any

    @JvmField
    val cameraStateMonitor: Any

    @Throws(G.p0_2::class)
    constructor(
        appComponent: Lazy<z.x_2>,
        context: Context,
        threadConfig: M.f_2,
        camera2InteropCallbacks: v4.a_2,
        cameraSelector: G.u_2?,
        config: A.k0_2?,
        coordinator: G.B_2?,
    ) {
        this.appComponent = appComponent
        this.cameraSelector = cameraSelector
        this.config = config
        this.coordinator = coordinator
        devices = r.d_2(appComponent.value, appComponent.value.b())
        val componentLazy: Lazy<v.a_2> =
            lazy(r.e_2(context, threadConfig, this, camera2InteropCallbacks))
        cameraAppComponent = componentLazy
        // Starts empty, so the first updateCameraList call stores any non-empty filtered list.
        availableCameraIds = emptySet<String>()
        lock = Any()
        shutdown = AtomicBoolean(false)
        val cameraIds: List<String> =
            E.c_2.a(componentLazy.value.a())?.map { it.a } ?: emptyList()
        val cameraStateFlow = appComponent.value.b().d().b.k
        val cameraExecutor = threadConfig.a
        val scope = CoroutineScope(cameraExecutor.asCoroutineDispatcher())
        cameraStateMonitor = B3.f_2(cameraStateFlow, scope, cameraIds, context)
        // Must stay last: filterCameraIds reads cameraAppComponent, config and cameraSelector,
        // which are unset until the lines above run.
        updateCameraList(cameraIds)
    }

    /**
     * Filters the given camera IDs through the camera selector, if any, and drops cameras
     * other than "0" and "1" that are not backward compatible.
     */
    @Throws(G.p0_2::class)
    fun filterCameraIds(cameraIds: List<String>): LinkedHashSet<String> {
        val componentLazy = cameraAppComponent as Lazy<v.a_2>
        val component = componentLazy.value
        var candidateIds: List<String> = cameraIds.toList()
        val config = this.config as A.k0_2?
        try {
            val selectedIds = ArrayList<String>()
            val cameraDevices = component.a()
            val selector = cameraSelector as G.u_2?
            if (selector != null) {
                // Camera skipped before the selector filters; null when its metadata is unavailable.
                val excludedCameraId: String? = try {
                    com.bumptech.glide.c_2.j(cameraDevices, selector.b())
                } catch (e: IllegalStateException) {
                    if (com.bumptech.glide.d_2.x("CXCP")) {
                        Log.d("CXCP", "Unable to get Metadata for cameraID 0 and/or 1", e)
                    }
                    null
                }
                val cameraInfos = ArrayList<CameraInfoInternal>()
                // The excluded camera gets no info object, so the selector never sees it.
                for (cameraId in candidateIds) {
                    if (cameraId == excludedCameraId) {
                        continue
                    }
                    val cameraComponent = component.b
                    z.o_2.a(cameraId)
                    val cameraModule = c1.a_2(cameraId)
                    val cameraInfo =
                        (v.b_2(cameraComponent, cameraModule, config).z.get() as M.G_2).q()
                    cameraInfos.add(cameraInfo)
                }
                // The selector's output sets both which IDs remain and their order.
                for (cameraInfo in selector.a(cameraInfos)) {
                    val selectedId = (cameraInfo as CameraInfoInternal).cameraId
                    selectedIds.add(selectedId)
                }
                // Without a selector, candidateIds stays the input list.
                candidateIds = selectedIds
            }
        } catch (e: IllegalStateException) {
            if (com.bumptech.glide.d_2.y()) {
                Log.e("CXCP", "Error while accessing info about cameras.", e)
            }
            throw G.p0_2(e)
        }

        val availableDevices = componentLazy.value.a()
        val compatibleIds = ArrayList<String>()
        for (cameraId in candidateIds) {
            // "0" and "1" are kept without the compatibility check.
            if (cameraId != "0" && cameraId != "1") {
                if (android.support.v4.media.session.b_2.X(availableDevices, cameraId)) {
                    compatibleIds.add(cameraId)
                    continue
                }
                if (com.bumptech.glide.d_2.x("CXCP")) {
                    Log.d(
                        "CXCP",
                        "Camera " + cameraId +
                            " is filtered out because its capabilities do not contain REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE."
                    )
                }
                continue
            }
            compatibleIds.add(cameraId)
        }
        // Duplicates collapse and first-seen order is kept, e.g. ["1", "0", "1"] gives {"1", "0"}.
        return LinkedHashSet(compatibleIds)
    }

    fun getAvailableCameraIds(): Set<String> {
        synchronized(lock) {
            if (!(shutdown as AtomicBoolean).get()) {
                // Returns a copy so callers never hold the stored set. After shutdown the result
                // is empty.
                return LinkedHashSet(availableCameraIds as Collection<String>)
            }
        }
        return emptySet()
    }

    fun create(cameraId: String): M.G_2 {
        // A create call after shutdown throws instead of building a camera.
        if ((shutdown as AtomicBoolean).get()) {
            throw M.S_2("CameraFactory has been shut down.")
        }
        val cameraComponent = (cameraAppComponent as Lazy<v.a_2>).value.b
        z.o_2.a(cameraId)
        val cameraModule = c1.a_2(cameraId)
        val config = this.config as A.k0_2?
        return v.b_2(cameraComponent, cameraModule, config).z.get() as M.G_2
    }

    @Throws(G.p0_2::class)
    fun updateCameraList(cameraIds: List<String>) {
        if ((shutdown as AtomicBoolean).get()) {
            return
        }
        // Filtering runs outside the lock and may throw. Shutdown is checked again inside, since
        // it can change meanwhile.
        val newCameraIds = filterCameraIds(cameraIds)
        synchronized(lock) {
            if (!(shutdown as AtomicBoolean).get()) {
                // An unchanged set skips the log line and the reassignment.
                if (availableCameraIds == newCameraIds) {
                    return
                }
                if (com.bumptech.glide.d_2.x("CXCP")) {
                    Log.d("CXCP", "Updated available camera list: $availableCameraIds -> $newCameraIds")
                }
                availableCameraIds = newCameraIds
                return
            }
        }
    }

    constructor(
        adapter: f1.G_2,
        callback: f1.D_2?,
        storage: app.camera.factory.F_2,
        firstKind: Int,
        secondKind: Int,
        thirdKind: Int,
        fourthKind: Int,
    ) {
        appComponent = adapter
        config = callback
        coordinator = storage
        devices = Y0.T_2()
        // Receives this before the remaining fields below are assigned.
        val listener = b1.m_2(this, 1)
        cameraStateMonitor = storage.a(adapter.u, listener)
        cameraAppComponent = b1.z_2(this, firstKind)
        availableCameraIds = app.camera.factory.A_2(this, secondKind)
        lock = app.plugin.B_2(this, thirdKind)
        shutdown = app.camera.factory.C_2(this, fourthKind)
        cameraSelector = b1.y_2(this)
        // Throws NullPointerException if b1.y_2 returned null. The adapter is registered only
        // after that check.
        val observer = Preconditions.checkNotNull(cameraSelector) as Y0.N
        adapter.n.a(observer)
    }
}
