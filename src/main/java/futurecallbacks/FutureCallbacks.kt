/*
 * Forwards one future's outcome into another future's completer, on the given executor.
 */
package futurecallbacks

import completer.FutureCompleter
import listenable.ListenableResult
import java.util.concurrent.Executor

interface FutureListener {
    fun onSuccess(value: Any?)
    fun onFailure(e: Throwable)
}

object FuturePropagation {
    // A failure is copied only when copyFailure is true.
    @JvmStatic
    fun propagate(copyFailure: Boolean, from: ListenableResult, to: FutureCompleter, executor: Executor) {
        from.addListener({
            val failure = from.failure
            // When copyFailure is false, a failed source leaves the target incomplete. A value,
            // null included, is always set.
            if (failure == null) to.set(from.value) else if (copyFailure) to.setException(failure)
        }, executor)
    }
}
