/*
 * This implements MethodResult by appending tagged lists to calls. error keeps only the code and
 * drops the message and details, so tests compare codes alone.
 */
package results

/** Plays the Dart side of a call: records each answer as a list. */
class Recorder : MethodResult {
    val calls = ArrayList<List<Any?>>()

    override fun success(value: Any?) {
        calls += listOf("success", value)
    }

    override fun error(code: String, message: String?, details: Any?) {
        calls += listOf("error", code)
    }

    override fun notImplemented() {
        calls += listOf("notImplemented")
    }
}
