/*
 * Carries an output stream and encoder tables, so an encoder can write text and nest other values
 * through the same context.
 */
package serialization

import encoding.Encoder
import encoding.ValueEncoder
import java.io.OutputStream

/** What an encoder writes through: nested values and UTF-8 text. */
class EncoderContext(private val out: OutputStream, private val encoders: Map<Class<*>, ValueEncoder>, private val others: Map<*, *>, private val fallback: ValueEncoder) {
    // The exact class's encoder first, then one from the second map, then the fallback.
    fun add(value: Any?): EncoderContext {
        // Lookup matches the exact class only, so a subclass without its own entry falls to the
        // fallback. A null value writes nothing.
        if (value != null) ((encoders[value.javaClass] ?: others[value.javaClass] ?: fallback) as Encoder).encode(value, this)
        return this
    }

    fun write(text: String): EncoderContext {
        out.write(text.toByteArray(Charsets.UTF_8))
        return this
    }
}
