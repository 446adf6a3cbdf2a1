/*
 * Two holders that each keep a future completer once one is attached.
 */
package surface

import futures.FutureCompleter

class SettableResult {
    @JvmField
    var completer: FutureCompleter? = null
}

class SurfaceOutputHolder {
    @JvmField
    var closeCompleter: FutureCompleter? = null
}
