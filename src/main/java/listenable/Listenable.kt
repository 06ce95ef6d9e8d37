/*
 * Implements a single-shot future. complete stores the outcome under the lock and then runs the
 * queued listeners outside it. addListener either queues a listener or, once the future is done,
 * runs it at once.
 */
package listenable

import java.util.concurrent.Executor

/** A future that completes once, with a value or a failure, and then runs its listeners. */
class ListenableResult {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    var tag: Any? = null
    var isDone = false
        private set
    var value: Any? = null
        private set
    var failure: Throwable? = null
        private set

    fun complete(value: Any?, failure: Throwable?): Boolean {
        val waiting: List<Pair<Runnable, Executor>>
        synchronized(this) {
            // Only the first call wins. Later calls return false and leave the first outcome in
            // place.
            if (isDone) return false
            isDone = true
            this.value = value
            this.failure = failure
            // The listeners are copied out so that they run after the lock is released. A listener
            // that adds another one then takes the run-at-once path.
            waiting = listeners.toList()
            listeners.clear()
        }
        for ((runnable, executor) in waiting) executor.execute(runnable)
        return true
    }

    // Runs at once when the future is already done.
    fun addListener(runnable: Runnable, executor: Executor) {
        synchronized(this) {
            if (!isDone) {
                listeners.add(runnable to executor)
                return
            }
        }
        executor.execute(runnable)
    }

    override fun toString() = "ListenableResult[$tag]"
}
