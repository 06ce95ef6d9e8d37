/*
 * Encodes any value as its toString text, through one shared instance that registries can reuse.
 */
package encoders

import encoding.ValueEncoder
import serialization.EncoderContext

/** Writes the value's string form. */
class DefaultEncoder : ValueEncoder {
    override fun encode(value: Any, context: EncoderContext) {
        context.write(value.toString())
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultEncoder()
    }
}
