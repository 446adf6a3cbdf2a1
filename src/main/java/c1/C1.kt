package c1

/** A camera's config: its id. */
class a_2(@JvmField val a: String)
