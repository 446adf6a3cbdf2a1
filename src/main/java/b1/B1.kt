/*
 * Holds one record class keeping a factory object and an int kind.
 */
package b1

class z_2(@JvmField val factory: Any, @JvmField val kind: Int)
