/*
 * Single-method consumer of one non-null value, usable as a lambda or method reference.
 */
package util

fun interface ValueConsumer {
    fun accept(value: Any)
}
