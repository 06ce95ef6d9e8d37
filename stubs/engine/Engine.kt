// Stand-in for the app engine, which is not rebuilt: it keeps the handlers per channel, hands them
// encoded messages and method calls, and records the replies.
package engine

import channels.Call
import channels.CallHandler
import channels.Messenger
import results.MethodResult
import java.nio.ByteBuffer

class Engine : Messenger {
    private val handlers = HashMap<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()
    private val callHandlers = HashMap<String, CallHandler>()

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun setCallHandler(channel: String, handler: CallHandler?) {
        if (handler == null) callHandlers.remove(channel) else callHandlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?): ByteBuffer? {
        var reply: ByteBuffer? = null
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on $channel")
        handler(message) { reply = it }
        return reply
    }

    // A thrown exception becomes an error reply.
    fun call(channel: String, method: String, arguments: Any?): Reply {
        val reply = Reply()
        val handler = callHandlers[channel] ?: throw IllegalStateException("No handler on $channel")
        try {
            handler.onMethodCall(Call(method, arguments), reply)
        } catch (e: Exception) {
            reply.error("error", e.toString(), null)
        }
        return reply
    }

    /** The outcome: ["success", value], ["error", code, message, details] or ["notImplemented"]. */
    class Reply : MethodResult {
        @Volatile
        var outcome: List<Any?>? = null

        override fun success(result: Any?) { outcome = listOf("success", result) }

        override fun error(code: String, message: String?, details: Any?) { outcome = listOf("error", code, message, details) }

        override fun notImplemented() { outcome = listOf("notImplemented") }
    }
}
