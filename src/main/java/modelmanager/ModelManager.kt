/*
 * Logs the exception of a failed model task under the ModelManager tag. Tasks that succeed log
 * nothing.
 */
package modelmanager

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Logs a model task that failed. */
class CompletionListener(store: Map<String, ByteArray>, kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) Log.e("ModelManager", "Model task failed", task.exception)
    }
}
