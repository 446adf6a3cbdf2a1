/*
 * Plain holders: monitor pairs its two arguments into a Pair, and two classes keep a factory
 * object with an int kind.
 */
package app.camera.factory

/** Storage: monitor(key, listener) gives the monitor of that key. */
class MonitorStorage {
    fun monitor(key: Any, listener: Any): Any = key to listener
}

class A_2(@JvmField val factory: Any, @JvmField val kind: Int)

class C_2(@JvmField val factory: Any, @JvmField val kind: Int)
