/*
 * Bridges a LiveData to observers that each come with their own executor. A kind-1 NotifyRunnable
 * registers a Dispatcher with observeForever, after which every change runs each registered
 * observer on its executor.
 */
package observable

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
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
    override fun run() {
        val data = handler.owner as LiveData<*>
        // LiveData requires observeForever and removeObserver to be called on the main thread, so
        // this runnable has to run there.
        if (kind == 0) data.removeObserver(Dispatcher(handler)) else data.observeForever(Dispatcher(handler))
    }
}

// Equal for the same handler, so the kind-0 run removes the observer that the kind-1 run added.
private data class Dispatcher(val handler: PluginHandler) : Observer<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        val observers = handler.source as HashMap<StateObserver, Executor>
        // handler.source must be this observer map. It is copied under its own lock so that
        // observers added or removed during delivery do not disturb the loop.
        synchronized(observers) { observers.toList() }.forEach { (observer, executor) -> executor.execute { observer.onNewData(value) } }
    }
}
