/*
 * An adapter keeps a key and its observers; FactoryObserver is one observer kind, and
 * FactoryListener records a factory with its kind.
 */
package cameraadapter

class CameraAdapter(@JvmField val key: Any) {
    @JvmField
    val observers = ArrayList<AdapterObserver>()
}

class AdapterCallback

interface AdapterObserver

class FactoryListener(@JvmField val factory: Any, @JvmField val kind: Int)

class FactoryObserver(@JvmField val factory: Any) : AdapterObserver
