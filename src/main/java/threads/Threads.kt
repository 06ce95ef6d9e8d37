/*
 * Runs model work in submission order on one daemon thread named model-worker, shared through
 * INSTANCE. Being a daemon, the thread does not keep the process alive.
 */
package threads

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** One background thread for model work. */
class WorkerExecutor : Executor {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "model-worker").apply { isDaemon = true } }

    override fun execute(command: Runnable) = worker.execute(command)

    companion object {
        @JvmField
        val INSTANCE = WorkerExecutor()
    }
}
