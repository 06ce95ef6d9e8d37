/*
 * Supplies a node index on demand, and builds a new Scheduler on every get call.
 */
package base

import database.NodeIndex
import inject.InstanceProvider
import scheduling.Scheduler

fun interface IndexProvider {
    fun getIndex(): NodeIndex?
}

class SchedulerProvider : InstanceProvider {
    override fun get(): Any = Scheduler()
}
