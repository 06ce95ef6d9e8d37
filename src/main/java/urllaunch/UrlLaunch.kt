/*
 * Serves the URL launcher's message channels. MessageCodec turns bytes into argument lists.
 * ApiHandler sends each list to the launcher call picked by its index and replies either a
 * one-element list or a three-element error list. WebViewOptions and BrowserOptions travel as
 * custom codec types. ContextHolder supplies the context used to close web views, or resolves a
 * LiveData fetch.
 */
package urllaunch

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import app.launcher.PluginHandler
import completer.FutureCompleter
import completer.Resolver
import io.flutter.plugins.urllauncher.WebViewActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

data class WebViewOptions(val enableJavaScript: Boolean, val enableDomStorage: Boolean, val headers: Map<String, String>)

data class BrowserOptions(val showTitle: Boolean)

class NoActivityException : RuntimeException("Launching a URL requires a foreground activity.")

/** Kind 0 holds a context. Kind 6 holds an observing handler and resolves its fetch with the current value. */
class ContextHolder(@JvmField val value: Any?, kind: Int) : Resolver {
    /**
     * Only for the observing form: value must be a PluginHandler whose owner is a LiveData. The
     * future gets that LiveData's current value at once, and the returned name becomes the
     * future's tag.
     */
    override fun attachCompleter(completer: FutureCompleter): Any {
        completer.set(((value as PluginHandler).owner as LiveData<*>).value)
        return "fetchData"
    }
}

/**
 * Answers one URL launcher channel, picked by index. A success replies [result] and a thrown error
 * replies [code, message, details].
 */
class ApiHandler(private val api: PluginHandler, private val index: Int) {
    @Suppress("UNCHECKED_CAST")
    fun onMessage(message: Any?, reply: (Any?) -> Unit) {
        // Arguments arrive as a list in a fixed order. An element of the wrong type throws
        // ClassCastException inside the try below, which turns it into an error reply.
        val args = message as List<Any?>
        val result = try {
            when (index) {
                0 -> api.canResolveUrl(args[0] as String)
                1 -> api.launchUrl(args[0] as String, args[1] as Map<String, String>, args[2] as Boolean)
                2 -> api.launchUrlInApp(args[0] as String, args[1] as Boolean, args[2] as WebViewOptions, args[3] as BrowserOptions)
                3 -> api.resolveCustomTabsPackage()
                else -> {
                    val context = (api.source as ContextHolder).value as Context
                    // Index 4 or higher closes web views. The broadcast is limited to this app's
                    // package, so only its own components receive it.
                    context.sendBroadcast(Intent(WebViewActivity.ACTION_CLOSE).setPackage(context.packageName))
                    null
                }
            }
        } catch (e: NoActivityException) {
            // This catch comes before the general one, so the missing-activity case keeps its
            // fixed code NO_ACTIVITY.
            return reply(listOf("NO_ACTIVITY", e.message, null))
        } catch (e: Exception) {
            // Example: an IllegalArgumentException with message x replies the list
            // IllegalArgumentException, x, null.
            return reply(listOf(e.javaClass.simpleName, e.message, null))
        }
        // A call that returns nothing gives null, which is replied as a list holding just null.
        reply(listOf(result))
    }
}

/** A type byte, then the value: big-endian numbers, UTF-8 strings and sizes as Int. */
class MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message goes out as a null buffer, not as type byte 0.
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Any? = message?.let { read(it) }

    private fun write(out: DataOutputStream, value: Any?) {
        // Example: the string hi writes 7, then its byte length 2 as four bytes, then the bytes
        // themselves. A list writes 12 and its size, then each element. The option types write
        // their type byte and then their fields as a list.
        when (value) {
            null -> out.write(0)
            is Boolean -> out.write(if (value) 1 else 2)
            is Int -> { out.write(3); out.writeInt(value) }
            is Long -> { out.write(4); out.writeLong(value) }
            is Double -> { out.write(6); out.writeDouble(value) }
            is String -> { val text = value.toByteArray(); out.write(7); out.writeInt(text.size); out.write(text) }
            is List<*> -> { out.write(12); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> { out.write(13); out.writeInt(value.size); value.forEach { (k, v) -> write(out, k); write(out, v) } }
            is WebViewOptions -> { out.write(128); write(out, listOf(value.enableJavaScript, value.enableDomStorage, value.headers)) }
            is BrowserOptions -> { out.write(129); write(out, listOf(value.showTitle)) }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt() and 255) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> buffer.double
        // The length is a byte count, which matches how write measures strings.
        7 -> ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)
        12 -> List(buffer.int) { read(buffer) }
        // Each key is read before its value, the same order write uses, and the LinkedHashMap
        // keeps the entries in that order.
        13 -> LinkedHashMap<Any?, Any?>().also { map -> repeat(buffer.int) { val key = read(buffer); map[key] = read(buffer) } }
        // The fields come back as a nested list in the order write put them: JavaScript flag, DOM
        // storage flag, headers.
        128 -> (read(buffer) as List<*>).let { WebViewOptions(it[0] as Boolean, it[1] as Boolean, it[2] as Map<String, String>) }
        129 -> BrowserOptions((read(buffer) as List<*>)[0] as Boolean)
        else -> throw IllegalArgumentException("Unknown type $type")
    }

    companion object {
        @JvmField
        val INSTANCE = MessageCodec()
    }
}
