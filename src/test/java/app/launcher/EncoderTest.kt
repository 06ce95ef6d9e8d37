/*
 * Checks that encoders registered on a PluginHandler nest values through EncoderContext, and that
 * the kind passed in decides what happens to values that have no encoder.
 */
package app.launcher

import encoding.EncodingFailure
import encoding.ValueEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import serialization.EncoderContext
import java.io.ByteArrayOutputStream

class EncoderTest {
    class Inner(val n: Int)
    open class Outer(val name: String, val inner: Any)
    class SubOuter : Outer("s", 1)

    private fun encode(kind: Int, message: Any?): String {
        val registry = PluginHandler(kind)
        registry.registerEncoder(Outer::class.java, object : ValueEncoder {
            override fun encode(value: Any, context: EncoderContext) {
                // Writes the name, then nests the inner value through the same context, then
                // closes the bracket, so the inner encoder's text lands in the middle.
                context.write("<${(value as Outer).name}:").add(value.inner).write(">")
            }
        })
        registry.registerEncoder(Inner::class.java, object : ValueEncoder {
            override fun encode(value: Any, context: EncoderContext) {
                context.write("#${(value as Inner).n}")
            }
        })
        return ByteArrayOutputStream().also { registry.encodeMessage(message, it) }.toString("UTF-8")
    }

    @Test
    fun encodesNestedValuesThroughRegisteredEncodersAndTheFallback() {
        // With kind 0 an Integer that has no encoder throws. With kind 8 it is written as its
        // text. With kind 12 it writes nothing. Inner always uses its own encoder.
        assertEquals("<a:#3>", encode(0, Outer("a", Inner(3))))
        assertEquals("<a:42>", encode(8, Outer("a", 42)))
        assertEquals("<a:>", encode(12, Outer("a", 42)))
        assertEquals("Couldn't find encoder for type java.lang.Integer", assertThrows(EncodingFailure::class.java) { encode(0, Outer("a", 42)) }.message)
        // A null message writes nothing, so the output is empty.
        assertEquals("", encode(0, null))
    }

    @Test
    fun aSubclassNeedsItsOwnEncoder() {
        // Even with kind 8, a subclass of Outer fails to encode instead of using Outer's encoder,
        // because lookup matches the exact class only.
        assertThrows(EncodingFailure::class.java) { encode(8, SubOuter()) }
    }
}
