/*
 * Checks on the worker thread whether a remote model is stored, and reports the answer or the
 * failure to a ModelCallback.
 */
package modelhelpers

import callbacks.ModelCallback
import com.google.android.gms.tasks.Tasks
import models.RemoteModelManager
import models.RemoteModelRef
import threads.WorkerExecutor

class ModelHelper(kind: Int) {
    val manager = RemoteModelManager()

    // Answers on the main thread once the worker has looked the model up.
    fun isModelDownloaded(model: RemoteModelRef, callback: ModelCallback) {
        Tasks.call(WorkerExecutor.INSTANCE) { manager.isDownloaded(model) }.addOnSuccessListener { callback.onResult(it) }.addOnFailureListener { callback.onError(it) }
    }
}
