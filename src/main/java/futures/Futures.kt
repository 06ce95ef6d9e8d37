/*
 * Provides an encoder that always fails, and builds ListenableResults whose completer is handed to
 * a resolver.
 */
package futures

import completer.FutureCompleter
import completer.Resolver
import encoding.EncodingFailure
import encoding.ValueEncoder
import listenable.ListenableResult
import serialization.EncoderContext

/** Fails for any value that reaches it. */
class MissingEncoder : ValueEncoder {
    override fun encode(value: Any, context: EncoderContext) {
        // The message names the value's canonical class name, for example java.lang.Integer for
        // the value 42.
        throw EncodingFailure("Couldn't find encoder for type ${value.javaClass.canonicalName}")
    }

    companion object {
        @JvmField
        val INSTANCE = MissingEncoder()
    }
}

object FutureAdapters {
    // The resolver's answer names the future. A resolver that throws fails it.
    @JvmStatic
    fun getFuture(resolver: Resolver): ListenableResult {
        val future = ListenableResult()
        val completer = FutureCompleter()
        // The link must exist before the resolver runs, because the resolver may complete the
        // future at once, as ContextHolder does.
        completer.future = future
        try {
            future.tag = resolver.attachCompleter(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return future
    }
}
