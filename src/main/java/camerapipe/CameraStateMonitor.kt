/*
 * Collects the availability flow in the given scope and records the latest state of each listed id
 * in a concurrent map that other threads may read while events arrive.
 */
package camerapipe

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Keeps each listed camera's latest availability from the flow, collected in the scope. */
class CameraStateMonitor(flow: Flow<Pair<String, Boolean>>, scope: CoroutineScope, ids: List<String>, context: Context) {
    /**
     * An id appears only after its first event, and ids outside the list never appear.
     */
    @JvmField
    val states = ConcurrentHashMap<String, Boolean>()

    init {
        scope.launch {
            // A later event for the same id overwrites the earlier value.
            flow.collect { (id, available) -> if (id in ids) states[id] = available }
        }
    }
}
