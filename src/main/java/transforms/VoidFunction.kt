/*
 * Single-method interface taking and returning one nullable value.
 */
package transforms

fun interface VoidFunction {
    fun call(input: Any?): Any?
}
