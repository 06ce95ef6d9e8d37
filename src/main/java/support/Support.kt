/*
 * Offers an encoder that writes nothing, so values that reach it vanish from the output, and a
 * PluginHandler subclass built from a kind and a marker.
 */
package support

import app.launcher.PluginHandler
import encoding.ValueEncoder
import serialization.EncoderContext

/** Writes nothing for the value. */
class FallbackEncoder : ValueEncoder {
    override fun encode(value: Any, context: EncoderContext) {}

    companion object {
        @JvmField
        val INSTANCE = FallbackEncoder()
    }
}

class PrimitiveValueHolder(kind: Int, marker: Boolean) : PluginHandler(kind, marker)
