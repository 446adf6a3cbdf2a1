/*
 * The three ways a method call is answered: success, an error with a code, or not implemented.
 */
package results

interface MethodResult {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
