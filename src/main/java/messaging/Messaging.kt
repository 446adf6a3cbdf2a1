/*
 * Describes method-channel traffic: a call carries a method name and keyed arguments and is
 * answered through a MethodResult, while raw messages are answered through a ReplyListener.
 */
package messaging

import results.MethodResult

/** One call from the other side of a method channel: its method name and its arguments by key. */
class MethodInvocation(@JvmField val method: String, private val arguments: Map<String, Any?> = emptyMap()) {
    /**
     * Returns null both for a missing key and for a key mapped to null.
     */
    fun argument(key: String): Any? = arguments[key]
}

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}

interface IncomingMessageHandler {
    fun onMessage(message: Any?, channelReply: ReplyListener)
}

fun interface ReplyListener {
    fun reply(response: Any?)
}
