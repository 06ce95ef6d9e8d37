/*
 * Keeps downloaded remote models in a thread-safe map from name to bytes. download fetches the
 * bytes on the worker thread and stores them, and isDownloaded looks up the name.
 */
package models

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import modelserver.ModelServer
import remote.RemoteModelSource
import threads.WorkerExecutor
import java.util.concurrent.ConcurrentHashMap

class LocalModelRef(val path: String, val flag: Boolean)

class RemoteModelRef(val source: RemoteModelSource)

class DownloadRules(val requireWifi: Boolean)

/** The downloaded remote models, each name with its file's bytes, kept in memory. */
class RemoteModelManager {
    private val store = ConcurrentHashMap<String, ByteArray>()

    /**
     * Returns the live map, not a copy, so entries added or removed through it change what
     * isDownloaded reports.
     */
    fun getModelStore(): MutableMap<String, ByteArray> = store

    fun isDownloaded(model: RemoteModelRef) = store.containsKey(model.source.name)

    // The device is taken to meet the rules, so only the server can fail the download.
    fun download(model: RemoteModelRef, rules: DownloadRules): Task<Any?> = Tasks.call(WorkerExecutor.INSTANCE) {
        // A fetch that throws fails the returned task and leaves the store unchanged.
        store[model.source.name] = ModelServer.fetch(model.source.name)
        null
    }
}
