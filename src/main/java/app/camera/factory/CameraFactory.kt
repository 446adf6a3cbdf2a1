/*
 * Builds cameras and tracks which camera IDs are usable, filtered through an optional selector and
 * a backward-compatibility check. The first constructor wires the camera pipe, a lazily built app
 * component and a state monitor, then seeds the ID set by calling updateCameraList.
 * updateCameraList runs filterCameraIds and swaps the result into availableCameraIds under lock.
 * Readers take a copy of that set under the same lock, and reads, updates and create all check the
 * shutdown flag first. The second constructor fills the same fields from an adapter, a callback
 * and monitor storage, then registers an observer on the adapter.
 */
package app.camera.factory

import android.content.Context
import android.util.Log
import androidx.camera.core.impl.CameraInfoInternal
import app.plugin.B_2
import cameraadapter.AdapterCallback
import cameraadapter.AdapterObserver
import cameraadapter.CameraAdapter
import cameraadapter.FactoryListener
import cameraadapter.FactoryObserver
import camerapipe.AppComponentFactory
import camerapipe.Camera2InteropCallbacks
import camerapipe.CameraAppComponent
import camerapipe.CameraComponent
import camerapipe.CameraConfig
import camerapipe.CameraCoordinator
import camerapipe.CameraDevicesHolder
import camerapipe.CameraId
import camerapipe.CameraIds
import camerapipe.CameraInternal
import camerapipe.CameraLog
import camerapipe.CameraModule
import camerapipe.CameraPipe
import camerapipe.CameraQuirks
import camerapipe.CameraSelector
import camerapipe.CameraStateMonitor
import camerapipe.CameraThreadConfig
import camerapipe.InitializationException
import camerapipe.ShutdownException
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
     * Holds the Lazy<CameraPipe> in the first constructor and the CameraAdapter in the second.
     */
    @JvmField
    val appComponent: Any

    /**
     * A CameraSelector or null in the first constructor; a FactoryObserver in the second, which is
     * then registered with the adapter.
     */
    @JvmField
    val cameraSelector: Any?

    @JvmField
    val config: Any?

    @JvmField
    val coordinator: Any?

    @JvmField
    val devices: Any

    /**
     * In the first constructor this is a Lazy<CameraAppComponent>; filterCameraIds and create cast
     * it back and force it, so its factory runs on first use.
     */
    @JvmField
    val cameraAppComponent: Any

    /**
     * Replaced as a whole by updateCameraList and read only under lock; it starts empty, so a
     * first filter result that is also empty leaves it untouched.
     */
    @JvmField
    var availableCameraIds: Any

    /**
     * Monitor that guards every read and write of availableCameraIds.
     */
    @JvmField
    val lock: Any

    /**
     * An AtomicBoolean in the first constructor; once true, getAvailableCameraIds returns an empty
     * set, create throws and updateCameraList does nothing.
     */
    @JvmField
    val shutdown: Any

    @JvmField
    val cameraStateMonitor: Any

    @Throws(InitializationException::class)
    constructor(
        appComponent: Lazy<CameraPipe>,
        context: Context,
        threadConfig: CameraThreadConfig,
        camera2InteropCallbacks: Camera2InteropCallbacks,
        cameraSelector: CameraSelector?,
        config: CameraConfig?,
        coordinator: CameraCoordinator?,
    ) {
        this.appComponent = appComponent
        this.cameraSelector = cameraSelector
        this.config = config
        this.coordinator = coordinator
        devices = CameraDevicesHolder(appComponent.value, appComponent.value.cameraDevices())
        // The factory receives this before construction ends; it is not forced until cameraIds is
        // read below.
        val componentLazy: Lazy<CameraAppComponent> =
            lazy(AppComponentFactory(context, threadConfig, this, camera2InteropCallbacks))
        cameraAppComponent = componentLazy
        availableCameraIds = emptySet<String>()
        // lock and shutdown, like cameraAppComponent above, must be set before updateCameraList
        // runs at the end, since it and filterCameraIds read all three.
        lock = Any()
        shutdown = AtomicBoolean(false)
        // Forcing the app component here; a null list from CameraIds.list becomes an empty list,
        // which both the monitor and the initial update receive.
        val cameraIds: List<String> =
            CameraIds.list(componentLazy.value.cameraDevices())?.map { it.value } ?: emptyList()
        val cameraStateFlow = appComponent.value.cameraDevices().backend().status.availability
        val cameraExecutor = threadConfig.cameraExecutor
        // The monitor collects the backend availability flow in a scope whose coroutines run on
        // the camera executor.
        val scope = CoroutineScope(cameraExecutor.asCoroutineDispatcher())
        cameraStateMonitor = CameraStateMonitor(cameraStateFlow, scope, cameraIds, context)
        updateCameraList(cameraIds)
    }

    /**
     * Filters the given camera IDs through the camera selector, if any, and drops cameras
     * other than "0" and "1" that are not backward compatible.
     */
    @Throws(InitializationException::class)
    fun filterCameraIds(cameraIds: List<String>): LinkedHashSet<String> {
        val componentLazy = cameraAppComponent as Lazy<CameraAppComponent>
        val component = componentLazy.value
        var candidateIds: List<String> = cameraIds.toList()
        val config = this.config as CameraConfig?
        try {
            val selectedIds = ArrayList<String>()
            val cameraDevices = component.cameraDevices()
            val selector = cameraSelector as CameraSelector?
            if (selector != null) {
                // Camera skipped before the selector filters; null when its metadata is unavailable.
                val excludedCameraId: String? = try {
                    CameraQuirks.skippedCameraId(cameraDevices, selector.lensFacing())
                } catch (e: IllegalStateException) {
                    if (CameraLog.isDebugEnabled("CXCP")) {
                        Log.d("CXCP", "Unable to get Metadata for cameraID 0 and/or 1", e)
                    }
                    // With no excluded ID nothing is skipped, and the selector still sees every
                    // candidate.
                    null
                }
                val cameraInfos = ArrayList<CameraInfoInternal>()
                // Each remaining ID is turned into a full camera only to read its
                // CameraInfoInternal; the IDs of the infos the selector keeps, in the selector's
                // order, replace candidateIds.
                for (cameraId in candidateIds) {
                    if (cameraId == excludedCameraId) {
                        continue
                    }
                    val cameraComponent = component.devices
                    CameraId.of(cameraId)
                    val cameraModule = CameraModule(cameraId)
                    val cameraInfo =
                        CameraComponent(cameraComponent, cameraModule, config).camera.get().cameraInfo()
                    cameraInfos.add(cameraInfo)
                }
                for (cameraInfo in selector.filter(cameraInfos)) {
                    val selectedId = cameraInfo.cameraId
                    selectedIds.add(selectedId)
                }
                candidateIds = selectedIds
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException anywhere in the selector path, apart from the quirk lookup,
            // is logged and rethrown wrapped; errors in the compatibility pass below are outside
            // this try and are not wrapped.
            if (CameraLog.isErrorEnabled()) {
                Log.e("CXCP", "Error while accessing info about cameras.", e)
            }
            throw InitializationException(e)
        }

        val availableDevices = componentLazy.value.cameraDevices()
        val compatibleIds = ArrayList<String>()
        // IDs "0" and "1" are kept without the check, and others need backward compatibility, so
        // for ["0","2","3"] with only "2" compatible the result is {"0","2"}.
        for (cameraId in candidateIds) {
            if (cameraId != "0" && cameraId != "1") {
                if (CameraQuirks.isBackwardCompatible(availableDevices, cameraId)) {
                    compatibleIds.add(cameraId)
                    continue
                }
                if (CameraLog.isDebugEnabled("CXCP")) {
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
        // LinkedHashSet keeps first-seen order and drops repeats, so ["1","1"] yields {"1"}.
        return LinkedHashSet(compatibleIds)
    }

    fun getAvailableCameraIds(): Set<String> {
        // Returns a copy taken under lock, so callers never see a later swap; once shut down, an
        // empty set.
        synchronized(lock) {
            if (!(shutdown as AtomicBoolean).get()) {
                return LinkedHashSet(availableCameraIds as Collection<String>)
            }
        }
        return emptySet()
    }

    fun create(cameraId: String): CameraInternal {
        // Checked before the lazy component is touched, so a shut-down factory never forces it.
        if ((shutdown as AtomicBoolean).get()) {
            throw ShutdownException("CameraFactory has been shut down.")
        }
        val cameraComponent = (cameraAppComponent as Lazy<CameraAppComponent>).value.devices
        CameraId.of(cameraId)
        val cameraModule = CameraModule(cameraId)
        val config = this.config as CameraConfig?
        return CameraComponent(cameraComponent, cameraModule, config).camera.get()
    }

    @Throws(InitializationException::class)
    fun updateCameraList(cameraIds: List<String>) {
        // Filtering runs outside lock and may build cameras; the flag is read again inside lock
        // before the swap.
        if ((shutdown as AtomicBoolean).get()) {
            return
        }
        val newCameraIds = filterCameraIds(cameraIds)
        synchronized(lock) {
            if (!shutdown.get()) {
                // Set equality ignores order, so a reordered but otherwise identical list counts
                // as unchanged and is not logged.
                if (availableCameraIds == newCameraIds) {
                    return
                }
                if (CameraLog.isDebugEnabled("CXCP")) {
                    Log.d("CXCP", "Updated available camera list: $availableCameraIds -> $newCameraIds")
                }
                availableCameraIds = newCameraIds
                return
            }
        }
    }

    constructor(
        adapter: CameraAdapter,
        callback: AdapterCallback?,
        storage: MonitorStorage,
        firstKind: Int,
        secondKind: Int,
        thirdKind: Int,
        fourthKind: Int,
    ) {
        // In this path the fields carry the adapter, the callback and the storage instead of pipe
        // objects.
        appComponent = adapter
        config = callback
        coordinator = storage
        devices = Y0.T_2()
        val listener = FactoryListener(this, 1)
        // The monitor comes from storage under the adapter's key, with a listener bound to this
        // factory.
        cameraStateMonitor = storage.monitor(adapter.key, listener)
        cameraAppComponent = b1.z_2(this, firstKind)
        availableCameraIds = A_2(this, secondKind)
        lock = B_2(this, thirdKind)
        shutdown = C_2(this, fourthKind)
        cameraSelector = FactoryObserver(this)
        // Throws NullPointerException if FactoryObserver returned null. The adapter is registered only
        // after that check.
        val observer = Preconditions.checkNotNull(cameraSelector) as AdapterObserver
        adapter.observers.add(observer)
    }
}
