/*
 * Writes log lines at a chosen Android priority. Its runnable, when run, hands a LiveData's
 * current value to a single observer.
 */
package logging

import android.util.Log
import androidx.lifecycle.LiveData
import app.launcher.PluginHandler
import observable.StateObserver

/**
 * For logging, handler is unused and value the lowest level written. For a tree change, handler is
 * the visitor and value its payload.
 */
class LogTarget(@JvmField val handler: Any?, @JvmField val value: Any?) {
    // Level codes: 1 debug, 3 info, 4 error.
    fun write(level: Int, tag: String?, message: String) {
        // Any code other than 1 or 3, such as 4, maps to ERROR.
        Log.println(when (level) { 1 -> Log.DEBUG; 3 -> Log.INFO; else -> Log.ERROR }, tag, message)
    }
}

/** Kind 21 hands the observed value to one observer. */
class IndexedRunnable(kind: Int, private val handler: PluginHandler, private val observer: StateObserver) : Runnable {
    /**
     * handler.owner must be a LiveData. Its value is read when run executes, not when the runnable
     * is created.
     */
    override fun run() = observer.onNewData((handler.owner as LiveData<*>).value)
}
