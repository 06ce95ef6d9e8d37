/*
 * Runs two chores: removing a scheduled runnable from its Handler, and deleting a model from a
 * store while reporting the outcome on a TaskCompletionSource.
 */
package tasks

import android.os.Handler
import app.launcher.PluginHandler
import com.google.android.gms.tasks.TaskCompletionSource
import models.RemoteModelRef

/** Kind 6 removes a finished scheduled task from its Handler. */
class CallbackRunnable(private val handler: PluginHandler, kind: Int) : Runnable {
    /**
     * handler.owner must be the Handler and handler.target the Runnable. Removing one that has
     * already run, or was never posted, does nothing.
     */
    override fun run() = (handler.owner as Handler).removeCallbacks(handler.target as Runnable)
}

/** Deletes a model from the store and completes source. */
class ModelTask(private val store: MutableMap<String, ByteArray>, private val model: RemoteModelRef, private val source: TaskCompletionSource<Any?>, kind: Int, flag: Boolean) : Runnable {
    override fun run() {
        try {
            store.remove(model.source.name)
            // The result is set only after the removal, so a listener on the source sees the model
            // already gone.
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
