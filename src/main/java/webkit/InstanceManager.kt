/*
 * Maps long identifiers to instances and refuses to reuse an identifier.
 */
package webkit

/** Keeps each proxied instance under the identifier the other side gave it. */
class InstanceManager {
    @JvmField
    val instances = HashMap<Long, Any>()

    fun addInstance(identifier: Long, instance: Any) {
        // require throws IllegalArgumentException on a duplicate and leaves the stored instance
        // unchanged.
        require(identifier !in instances) { "Identifier is already in use: $identifier" }
        instances[identifier] = instance
    }
}
