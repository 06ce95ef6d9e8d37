/*
 * Describes two kinds of handler on the binary messenger. One gets a raw message together with a
 * reply function. The other gets a decoded Call and answers through a CallResult.
 */
package channels

import java.nio.ByteBuffer

/** The engine's binary messenger as the plug-ins see it. A null handler clears the channel. */
interface Messenger {
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
    fun setCallHandler(channel: String, handler: CallHandler?)
}

/** A method call with its arguments, read by key from a Map. */
class Call(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * A non-Map argument throws ClassCastException, while null arguments or a missing key give
     * null.
     */
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

interface CallHandler {
    fun onMethodCall(call: Call, result: CallResult)
}

interface CallResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
