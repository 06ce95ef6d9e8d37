/*
 * Declares the encoder contract and the IOException raised when no encoder matches a value.
 */
package encoding

import serialization.EncoderContext
import java.io.IOException

interface Encoder {
    @Throws(IOException::class)
    fun encode(value: Any, context: EncoderContext)
}

interface ValueEncoder : Encoder

class EncodingFailure(message: String) : IOException(message)
