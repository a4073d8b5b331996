package app.dispatch

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.G_2
import androidx.lifecycle.Lifecycle
import buffer.TaskBuffer
import calls.CallHandle
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager
import common.ValueHolder
import events.ResultSink
import futures.CancellableFuture
import io.flutter.plugin.platform.q_2
import misc.PendingListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.CallTracker
import platform.ListenerOwner
import platform.ListenerRegistry
import platform.TickProcessor
import queued.BufferedTask
import ui.PendingUpdate
import widgets.ResizingView
import work.DeferredAction
import java.io.IOException

fun run(kind: Int, payload: Any) = DispatchTask(kind, payload).run()

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    @Test
    fun delayedStartResumesOnlyOnceStarted() {
        var runs = 0
        val created = DelayedStartTask { runs++ }
        val started = DelayedStartTask { runs++ }.apply { state = TaskState.STARTED }
        run(0, ValueHolder(created))
        run(0, ValueHolder(started))
        assertTrue(created.delayElapsed && started.delayElapsed)
        assertEquals(TaskState.CREATED, created.state)
        assertEquals(TaskState.RESUMED, started.state)
        assertEquals(1, runs)
    }

    @Test
    fun handOffsRunTheirWork() {
        val got = ArrayList<Any?>()
        run(1, ResultSink { got.add(it) })
        run(9, PendingUpdate { got.add(9) })
        run(10, DeferredAction { got.add(10) })
        run(12, TickProcessor { got.add(12) })
        assertEquals(listOf(null, 9, 10, 12), got)
        val future = CancellableFuture {}
        run(4, future)
        assertTrue(future.isCancelled)
        val view = ResizingView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 10, 10)
        assertFalse(view.isLayoutRequested)
        run(6, view)
        assertTrue(view.isLayoutRequested)
    }

    @Test
    fun processLifecycleSendsPauseThenStop() {
        val none = G_2().apply { k = false; l = false }
        run(5, none)
        assertTrue(none.k && none.l)
        assertEquals(Lifecycle.State.CREATED, none.n.currentState)
        val started = G_2().apply { i = 1; k = false; l = false }
        run(5, started)
        assertTrue(started.k && !started.l)
        assertEquals(Lifecycle.State.STARTED, started.n.currentState)
        val resumed = G_2().apply { i = 1; j = 1 }
        run(5, resumed)
        assertEquals(Lifecycle.State.INITIALIZED, resumed.n.currentState)
    }

    @Test
    fun standInsRecordTheirCalls() {
        val map = NativeMapImpl()
        val fps = FpsManager()
        val view = q_2()
        run(7, map)
        run(8, fps)
        run(14, view)
        assertEquals(1, map.calls)
        assertEquals(1, fps.calls)
        assertEquals(false, view.lastFlag)
    }

    @Test
    fun onlyLiveCallsAreReleased() {
        val live = CallTracker(CallHandle(), "call")
        run(11, live)
        assertTrue(live.handle!!.state.finished)
        assertNull(live.pendingCall)
        val cancelled = CallTracker(CallHandle().apply { state.cancelled = true }, "call")
        run(11, cancelled)
        assertFalse(cancelled.handle!!.state.finished)
        val none = CallTracker(null, "call")
        run(11, none)
        assertNull(none.pendingCall)
    }

    @Test
    fun listenersRunOnTheRegistryHandler() {
        val registry = ListenerRegistry(Handler(Looper.getMainLooper()))
        var runs = 0
        registry.listeners.add { runs++ }
        run(13, ListenerOwner(registry))
        assertEquals(0, runs)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
    }

    @Test
    fun pendingListenerOnly() {
        run(17, PendingListener())
        assertThrows(ClassCastException::class.java) { run(17, "listener") }
    }

    @Test
    fun bufferRunsUntilATaskIsActive() {
        val buffer = TaskBuffer()
        val order = ArrayList<Int>()
        buffer.pending.add(BufferedTask { order.add(1) })
        buffer.pending.add(BufferedTask { order.add(2); buffer.activeTask = "active" })
        buffer.pending.add(BufferedTask { order.add(3) })
        run(21, buffer)
        assertEquals(listOf(1, 2), order)
        assertEquals(1, buffer.pending.size)
        buffer.activeTask = null
        buffer.pending.add(0, BufferedTask { throw IOException() })
        assertThrows(IOException::class.java) { run(21, buffer) }
        assertEquals(2, buffer.pending.size)
    }

    @Test
    fun internalErrorsAreRethrown() {
        val oom = OutOfMemoryError()
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(24, oom) }.cause)
        val io = IOException()
        assertSame(io, assertThrows(RuntimeException::class.java) { run(24, io) }.cause)
    }
}
