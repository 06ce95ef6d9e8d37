/*
 * Wraps a ListenableResult so that code can complete it with a value or a failure. With no future
 * attached, both calls do nothing and return false.
 */
package completer

import listenable.ListenableResult

/** Completes its future once. Each call returns false when the future was already done. */
class FutureCompleter {
    @JvmField
    var future: ListenableResult? = null

    fun set(value: Any?): Boolean = future?.complete(value, null) == true

    fun setException(e: Throwable): Boolean = future?.complete(null, e) == true
}

interface Resolver {
    fun attachCompleter(completer: FutureCompleter): Any
}
