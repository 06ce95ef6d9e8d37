package modelmanager

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Logs a model task that failed. */
class CompletionListener(private val store: Map<String, ByteArray>, @JvmField val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) Log.e("ModelManager", "Model task failed; ${store.size} models stored", task.exception)
    }
}
