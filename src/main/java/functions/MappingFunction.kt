/*
 * Single-method interface mapping one nullable value to another, usable as a lambda.
 */
package functions

fun interface MappingFunction {
    fun map(input: Any?): Any?
}
