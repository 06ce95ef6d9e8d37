/*
 * Runs a callable on an Android Handler after a delay and exposes its outcome as a
 * ListenableResult. run takes the completer out of completerRef, so each stored completer is
 * completed at most once.
 */
package executors

import android.os.Handler
import app.launcher.PluginHandler
import completer.FutureCompleter
import futures.FutureAdapters
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicReference

/** Posts itself on the Handler after the delay and completes its future with the callable's outcome. */
class HandlerScheduledTask(handler: Handler, delayMillis: Long, private val callable: Callable<*>) : Runnable {
    @JvmField
    val completerRef = AtomicReference<FutureCompleter?>()
    @JvmField
    val future = FutureAdapters.getFuture(PluginHandler(this, handler, callable))

    init {
        handler.postDelayed(this, delayMillis)
    }

    override fun run() {
        // getAndSet empties the slot before the callable runs, so a second run, or a run after the
        // slot was cleared, does nothing.
        val completer = completerRef.getAndSet(null) ?: return
        try {
            completer.set(callable.call())
        } catch (e: Exception) {
            // Only Exceptions are turned into a failed future. An Error escapes onto the Handler's
            // thread.
            completer.setException(e)
        }
    }
}
