package app.camera.factory

/** Storage: a(key, listener) gives the monitor of that key. */
class F_2 {
    fun a(key: Any, listener: Any): Any = key to listener
}

class A_2(@JvmField val a: Any, @JvmField val b: Int)

class C_2(@JvmField val a: Any, @JvmField val b: Int)
