/*
 * Checks how PluginHandler settles futures: it maps failures onto a FutureCompleter, links one
 * completer's future to another, runs a Callable through HandlerScheduledTask, and passes a
 * LiveData's values on to StateObservers. Each test builds its own completers through completer(),
 * so no outcome carries over between tests. Only the shadow main looper is shared. Tests whose
 * work is posted to it must idle it before they assert.
 */
package app.launcher

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import camerax.RequestCancelledException
import completer.FutureCompleter
import executors.HandlerScheduledTask
import listenable.ListenableResult
import observable.StateObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    /**
     * Shadow of the main looper. The tests run posted callbacks by idling it, either for a span of
     * time or until nothing is left.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * A completer has nowhere to put an outcome until its future is attached, so each call sets a
     * fresh ListenableResult before returning the completer.
     */
    private fun completer() = FutureCompleter().apply { future = ListenableResult() }

    @Test
    fun failuresCompleteTheCompleter() {
        val cancelled = completer()
        // A CancellationException becomes a RequestCancelledException whose message is the given
        // name followed by " cancelled.", so "Capture" gives "Capture cancelled.".
        PluginHandler(null, cancelled, "Capture", 0).onFailure(CancellationException())
        assertEquals("Capture cancelled.", (cancelled.future!!.failure as RequestCancelledException).message)
        // A second failure reported to the same completer throws IllegalStateException, so a
        // completer takes only one outcome.
        assertThrows(IllegalStateException::class.java) { PluginHandler(null, cancelled, "Capture", 0).onFailure(CancellationException()) }
        val other = completer()
        // Any other failure still completes the future but records no failure on it: isDone is
        // true while failure stays null.
        PluginHandler(null, other, "Capture", 0).onFailure(IOException())
        assertTrue(other.future!!.isDone)
        assertNull(other.future!!.failure)
    }

    @Test
    fun onSuccessCopiesTheFuturesOutcome() {
        val from = completer()
        val to = completer()
        // onSuccess with a source future does not complete the target at once. The target stays
        // pending until the source settles and then takes the source's outcome, here the
        // IOException with message x.
        PluginHandler(from.future, to, null, 0).onSuccess(null)
        assertFalse(to.future!!.isDone)
        from.setException(IOException("x"))
        assertEquals("x", to.future!!.failure!!.message)
    }

    @Test
    fun runsACallableOnAHandler() {
        val handler = Handler(Looper.getMainLooper())
        // Posted with a 100 ms delay. The future's tag starts with the HandlerScheduledFuture-
        // prefix.
        val task = HandlerScheduledTask(handler, 100, Callable { "done" })
        assertTrue(task.future.tag.toString().startsWith("HandlerScheduledFuture-"))
        // Advancing the clock by exactly the delay runs the callable, so the value is there only
        // after this idle.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("done", task.future.value)
        // A callable that throws fails the future with that same exception instead of letting it
        // escape from the looper.
        val failing = HandlerScheduledTask(handler, 0, Callable { throw IOException("no") })
        looper.idle()
        assertEquals("no", failing.future.failure!!.message)
        val early = HandlerScheduledTask(handler, 100, Callable { "late" })
        // Completing the future early through completerRef removes the task, which is itself the
        // posted Runnable, from the handler, so "late" is never computed.
        early.completerRef.get()!!.set("early")
        assertFalse(handler.hasCallbacks(early))
    }

    @Test
    fun observersGetTheValueAndEachChange() {
        val source = PluginHandler(25)
        @Suppress("UNCHECKED_CAST") val data = source.owner as MutableLiveData<Any?>
        // The LiveData already holds 1 before any observer is added, so that current value is what
        // new observers see first.
        data.value = 1
        val first = ArrayList<Any?>()
        val second = ArrayList<Any?>()
        val direct = Executor { it.run() }
        val a = StateObserver { first.add(it) }
        val b = StateObserver { second.add(it) }
        source.addObserver(direct, a)
        source.addObserver(direct, b)
        // Right after both adds, only b has seen 1. By the time 2 is set after the idle, a has
        // received 1 once and b twice, which is why second ends as 1, 1, 2.
        assertEquals(listOf<Any?>(), first)
        assertEquals(listOf(1), second)
        looper.idle()
        data.value = 2
        assertEquals(listOf(1, 2), first)
        assertEquals(listOf(1, 1, 2), second)
        // Once a is removed, only b receives 3.
        source.removeObserver(a)
        data.value = 3
        assertEquals(listOf(1, 2), first)
        assertEquals(listOf(1, 1, 2, 3), second)
        source.removeObserver(b)
        looper.idle()
        // With both observers gone, the LiveData has no observers left, while fetchData still
        // returns the last value, 3.
        assertFalse(data.hasObservers())
        assertEquals(3, source.fetchData().value)
    }
}
