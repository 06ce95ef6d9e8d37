package observable

import androidx.lifecycle.B_2
import app.launcher.PluginHandler
import listenable.ListenableResult
import java.util.concurrent.Executor

interface ObservableSource {
    fun fetchData(): ListenableResult
    fun addObserver(executor: Executor, observer: StateObserver)
    fun removeObserver(observer: StateObserver)
}

fun interface StateObserver {
    fun onNewData(value: Any?)
}

/** Kind 1 hands the current value and each change to every observer on its executor. Kind 0 stops it. */
class NotifyRunnable(private val handler: PluginHandler, private val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        val data = handler.owner as B_2
        if (kind == 0) {
            data.listener = null
            return
        }
        val observers = handler.source as HashMap<StateObserver, Executor>
        val deliver = { value: Any? -> synchronized(observers) { observers.toList() }.forEach { (observer, executor) -> executor.execute { observer.onNewData(value) } } }
        data.listener = deliver
        deliver(data.value)
    }
}
