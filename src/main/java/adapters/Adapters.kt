/*
 * Adapts a Play services success callback to a ResultSuccess reply, and declares an uptime clock
 * class that keeps nothing from its kind.
 */
package adapters

import callbacks.ResultSuccess
import com.google.android.gms.tasks.OnSuccessListener

/** Hands a task's value on to the reply. */
class SuccessListenerAdapter(private val listener: ResultSuccess, kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(value: Any?) = listener.accept(value)
}

class UptimeClock(kind: Int)
