package f1

class G_2(@JvmField val u: Any) {
    @JvmField
    val n = Observers()
}

class Observers {
    @JvmField
    val observers = ArrayList<Y0.N>()

    fun a(observer: Y0.N) {
        observers.add(observer)
    }
}

class D_2
