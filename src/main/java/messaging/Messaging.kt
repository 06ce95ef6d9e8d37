/*
 * Connects a handler to a named binary channel. Incoming bytes are decoded with the codec, and
 * each reply is encoded before it is sent.
 */
package messaging

import channels.Messenger
import urllaunch.ApiHandler
import urllaunch.MessageCodec

/** A channel whose messages and replies pass through the codec. */
class BasicChannel(private val messenger: Messenger, private val name: String, private val codec: MessageCodec, taskQueue: Any?, kind: Int) {
    fun setMessageHandler(handler: ApiHandler?) {
        if (handler == null) return messenger.setMessageHandler(name, null)
        // Each reply is encoded as it is sent, and a null reply value becomes a null buffer.
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMessage(codec.decodeMessage(message)) { reply(codec.encodeMessage(it)) }
        }
    }
}
