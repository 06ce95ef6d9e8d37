package threads

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** One background thread for model work. */
class WorkerExecutor : Executor {
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "model-worker").apply { isDaemon = true } }

    override fun execute(command: Runnable) = thread.execute(command)

    companion object {
        @JvmField
        val INSTANCE = WorkerExecutor()
    }
}
