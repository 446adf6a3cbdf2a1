package b1

class m_2(@JvmField val a: Any, @JvmField val b: Int)

class z_2(@JvmField val a: Any, @JvmField val b: Int)

class y_2(@JvmField val a: Any) : Y0.N
