/*
 * Drives DispatchTask with one kind code and payload at a time and checks the effects on the
 * store, camera, stream, lifecycle and queue classes. Each test gets fresh fields: a camera
 * controller for id "0" whose callbacks land on the main looper, an in-memory SchemaStore and a
 * TaskQueue. Robolectric's main looper does not run posted work by itself. Tests therefore call
 * idle() to deliver camera callbacks and delayed posts, as listenersRunOnTheRegistryHandler shows.
 * SQL results are read back as space-joined text rows.
 */
package app.dispatch

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_DEVICE
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.camera.core.impl.OnlineStateTracker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import buffer.TaskBuffer
import callbacks.StreamCallback
import calls.CallHandle
import camera.CameraDeviceController
import camera.CameraState
import camera.OpenRetryTask
import com.google.firebase.firestore.L_2
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager
import common.ValueHolder
import connectivity.NetworkWatcher
import connectivity.ServiceRef
import core.GcScheduler
import core.RequestFunction
import events.ResultSink
import futures.CancellableFuture
import io.flutter.plugin.platform.q_2
import local.GcPolicy
import local.IndexBackfill
import local.SchemaStore
import local.StoreAccess
import misc.PendingListener
import network.ConnectivityState
import network.StreamRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import platform.CallTracker
import platform.ListenerOwner
import platform.ListenerRegistry
import platform.ReopenTask
import platform.TickProcessor
import queued.BufferedTask
import refs.TargetRef
import results.PendingResult
import store.StoreComponent
import stream.Datastore
import stream.ManagedStream
import stream.StreamState
import stream.StreamTask
import ui.PendingUpdate
import util.TaskQueue
import util.TaskTimer
import widgets.ResizingView
import work.DeferredAction
import java.io.IOException
import java.time.Duration
import java.util.concurrent.ScheduledFuture

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * Builds a new DispatchTask for every call and runs it synchronously on the test thread, so
     * its exceptions reach assertThrows directly.
     */
    private fun run(kind: Int, payload: Any) = DispatchTask(kind, payload).run()

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(CameraManager::class.java)!!
    /**
     * Until addCamera registers id "0", the shadow manager lists no cameras, so tryOpenCamera
     * stops at PENDING_OPEN.
     */
    private val camera = CameraDeviceController(manager, "0", Handler(Looper.getMainLooper()))
    /**
     * SQLiteDatabase.create(null) gives an in-memory database, so every test starts from the empty
     * tables made by SchemaStore's init.
     */
    private val store = SchemaStore(SQLiteDatabase.create(null))
    private val queue = TaskQueue()

    /**
     * Passes only if kind 15, once the looper has run, leaves the controller holding a new
     * activity instance and destroys the old one.
     */
    private fun assertRecreated() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val old = controller.get()
        run(15, old)
        idle()
        assertNotSame(old, controller.get())
        assertTrue(old.isDestroyed)
    }

    /**
     * Registers camera "0" with empty characteristics, which is enough for cameraIdList to contain
     * it.
     */
    private fun addCamera() = shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())

    private fun open() {
        addCamera()
        camera.tryOpenCamera(false)
        // Idling delivers onOpened, so afterwards the controller is OPENED and holds a device.
        idle()
    }

    /**
     * Advances the main looper by one second and runs everything due, which covers the 700 ms
     * reopen delay.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Idles after running, so the state is read after any handler callbacks the kind triggered.
     */
    private fun assertState(state: CameraState, kind: Int, payload: Any) {
        run(kind, payload)
        idle()
        assertEquals(state, camera.state)
    }

    /**
     * Each row becomes its columns joined by spaces, with integers as text, e.g. "alice a 3". The
     * sequence ends when moveToNext returns false.
     */
    private fun rows(sql: String) = store.query(sql).openCursor().use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(" ") { c.getString(it) } else null }.toList()
    }

    /**
     * read_time is the argument's position, so a was read at 0, b at 1 and so on; earlier paths
     * count as older for garbage collection.
     */
    private fun addDocuments(vararg paths: String) = paths.forEachIndexed { time, path ->
        store.execute("INSERT INTO remote_documents (path, contents, read_time) VALUES (?, ?, ?)", path, "{}", time)
    }

    private fun addMutation(uid: String, batchId: Int, path: String) {
        // INSERT OR IGNORE lets one uid add several mutations without breaking the mutation_queues
        // primary key.
        store.execute("INSERT OR IGNORE INTO mutation_queues (uid) VALUES (?)", uid)
        store.execute("INSERT INTO mutations (uid, batch_id, path) VALUES (?, ?, ?)", uid, batchId, path)
    }

    /**
     * Runs on the queue's single thread and blocks on get(). Because that thread runs tasks in
     * order, it also waits for anything queued before it.
     */
    private fun onQueue(work: () -> Unit) = queue.executor.submit(work).get()

    @Test
    fun delayedStartResumesOnlyOnceStarted() {
        var runs = 0
        val created = DelayedStartTask { runs++ }
        val started = DelayedStartTask { runs++ }.apply { state = TaskState.STARTED }
        // Kind 0 marks both delays elapsed but resumes only the STARTED task, so the work runs
        // once and the CREATED task keeps its state.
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
        // Kind 1 sends null to the sink, and kinds 9, 10 and 12 run their wrapped work in call
        // order.
        run(1, ResultSink { got.add(it) })
        run(9, PendingUpdate { got.add(9) })
        run(10, DeferredAction { got.add(10) })
        run(12, TickProcessor { got.add(12) })
        assertEquals(listOf(null, 9, 10, 12), got)
        val future = CancellableFuture {}
        // Kind 4 cancels the future, and kind 6 requests a layout on the view.
        run(4, future)
        assertTrue(future.isCancelled)
        val view = ResizingView(app)
        assertFalse(view.isLayoutRequested)
        run(6, view)
        assertTrue(view.isLayoutRequested)
    }

    @Test
    fun processLifecycleSendsPauseThenStop() {
        val none = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        // With no activity started, kind 5 sends both pause and stop and moves the registry to
        // CREATED.
        run(5, none)
        assertTrue(none.pauseSent && none.stopSent)
        assertEquals(Lifecycle.State.CREATED, none.registry.currentState)
        val started = ProcessLifecycleOwner().apply { startedCounter = 1; pauseSent = false; stopSent = false }
        // With one started activity, only pause is sent and the registry sits at STARTED.
        run(5, started)
        assertTrue(started.pauseSent && !started.stopSent)
        assertEquals(Lifecycle.State.STARTED, started.registry.currentState)
        val resumed = ProcessLifecycleOwner().apply { startedCounter = 1; resumedCounter = 1 }
        // With an activity resumed nothing is dispatched, so the registry stays INITIALIZED.
        run(5, resumed)
        assertEquals(Lifecycle.State.INITIALIZED, resumed.registry.currentState)
    }

    @Test
    fun standInsRecordTheirCalls() {
        val map = NativeMapImpl()
        val fps = FpsManager()
        val view = q_2()
        // Kinds 7, 8 and 14 each make one call on their payload. The result is one counted call on
        // the map and on FpsManager, and false as the view's last flag.
        run(7, map)
        run(8, fps)
        run(14, view)
        assertEquals(listOf(1, 1, false), listOf(map.calls, fps.calls, view.lastFlag))
    }

    @Test
    fun onlyLiveCallsAreReleased() {
        val live = CallTracker(CallHandle(), "call")
        // Kind 11 releases a live handle and drops the pending call.
        run(11, live)
        assertTrue(live.handle!!.state.finished)
        assertNull(live.pendingCall)
        val cancelled = CallTracker(CallHandle().apply { state.cancelled = true }, "call")
        // A cancelled handle is left unfinished; with no handle at all, the pending call is still
        // dropped.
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
        // Kind 13 posts to the registry's handler, so no listener runs until the looper idles.
        run(13, ListenerOwner(registry))
        assertEquals(0, runs)
        idle()
        assertEquals(1, runs)
    }

    @Test
    fun pendingListenerOnly() {
        run(17, PendingListener())
        // Kind 17 casts its payload, so anything other than a PendingListener throws
        // ClassCastException.
        assertThrows(ClassCastException::class.java) { run(17, "listener") }
    }

    @Test
    fun bufferRunsUntilATaskIsActive() {
        val buffer = TaskBuffer()
        val order = ArrayList<Int>()
        buffer.pending.add(BufferedTask { order.add(1) })
        buffer.pending.add(BufferedTask { order.add(2); buffer.activeTask = "active" })
        buffer.pending.add(BufferedTask { order.add(3) })
        // Kind 21 runs pending tasks from the front until one makes activeTask non-null. Tasks 1
        // and 2 run, and task 3 stays queued.
        run(21, buffer)
        assertEquals(listOf(1, 2), order)
        assertEquals(1, buffer.pending.size)
        buffer.activeTask = null
        // A task that throws lets its IOException out unwrapped and stays in pending, so together
        // with task 3 the size is still 2.
        buffer.pending.add(0, BufferedTask { throw IOException() })
        assertThrows(IOException::class.java) { run(21, buffer) }
        assertEquals(2, buffer.pending.size)
    }

    @Test
    fun internalErrorsAreRethrown() {
        val oom = OutOfMemoryError()
        // Kind 24 rethrows its payload as a cause: an Error inside a new OutOfMemoryError, and an
        // IOException inside a RuntimeException.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(24, oom) }.cause)
        val io = IOException()
        assertSame(io, assertThrows(RuntimeException::class.java) { run(24, io) }.cause)
    }

    @Test
    fun recreatesUnlessFinishing() {
        assertRecreated()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val finishing = controller.get().apply { finish() }
        // A finishing activity is not recreated, so the controller still holds the same instance.
        run(15, finishing)
        idle()
        assertSame(finishing, controller.get())
    }

    @Test
    fun belowApi28TheLegacyHookFallsBackToRecreate() {
        // SDK_INT 27 takes the path used below API 28. The finally block sets it to 35 even when
        // the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertRecreated()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun retryOpensOnlyWhenPendingOrFailed() {
        // From CLOSED, kind 2 does not try to open, so the state stays CLOSED even with no camera
        // listed.
        assertState(CameraState.CLOSED, 2, OpenRetryTask(camera))
        addCamera()
        // From OPENING_WITH_ERROR, with the camera now listed, the retry opens it.
        camera.state = CameraState.OPENING_WITH_ERROR
        assertState(CameraState.OPENED, 2, OpenRetryTask(camera))
    }

    @Test
    fun reconfigureReplacesTheSessionWhileOpen() {
        open()
        // Kind 3 builds a session while OPENED. Running it again swaps in a new session, and after
        // idling the old session's onClosed has emptied releasingSessions.
        assertState(CameraState.OPENED, 3, TargetRef(camera))
        val first = camera.session!!
        assertState(CameraState.OPENED, 3, TargetRef(camera))
        assertNotSame(first, camera.session)
        assertEquals(0, camera.releasingSessions.size)
        // While CLOSING, kind 3 leaves the session as it was.
        camera.state = CameraState.CLOSING
        val second = camera.session
        assertState(CameraState.CLOSING, 3, TargetRef(camera))
        assertEquals(second, camera.session)
    }

    @Test
    fun configAndCloseFinishes() {
        open()
        assertState(CameraState.OPENED, 3, TargetRef(camera))
        camera.configAndCloseActive = true
        camera.configAndClosePending = true
        camera.state = CameraState.RELEASING
        camera.releasingSessions.add(camera.session!!)
        // A session still being released makes kind 27 throw IllegalStateException, but it clears
        // both config-and-close flags first.
        assertThrows(IllegalStateException::class.java) { run(27, camera) }
        assertFalse(camera.configAndCloseActive || camera.configAndClosePending)
        camera.releasingSessions.clear()
        val device = camera.device!!
        // With nothing left releasing, kind 27 closes the device and settles on CLOSED, and the
        // closed device refuses new requests.
        assertState(CameraState.CLOSED, 27, camera)
        assertNull(camera.device)
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(1) }
        // From REOPENING with errorCode 0, kind 27 opens at once, so the state is OPENING before
        // the looper idles.
        camera.state = CameraState.REOPENING
        run(27, camera)
        assertEquals(CameraState.OPENING, camera.state)
        idle()
        camera.state = CameraState.REOPENING
        // With an error code recorded, the open waits for the delayed reopen: the state is
        // REOPENING until idle, then OPENED. Once OPENED, kind 27 changes nothing.
        camera.errorCode = ERROR_CAMERA_DEVICE
        run(27, camera)
        assertEquals(CameraState.REOPENING, camera.state)
        idle()
        assertEquals(CameraState.OPENED, camera.state)
        assertState(CameraState.OPENED, 27, camera)
    }

    @Test
    fun closeDevice() {
        open()
        // Kind 28 closes the device it is given without telling the controller, which stays
        // OPENED.
        assertState(CameraState.OPENED, 28, camera.device!!)
        assertThrows(IllegalStateException::class.java) { camera.device!!.createCaptureRequest(1) }
    }

    @Test
    fun reopenAfterACameraError() {
        open()
        // onError moves the state to REOPENING at once. The reopen, posted for 700 ms later, opens
        // the camera within the one-second idle.
        camera.stateCallback.onError(camera.device!!, ERROR_CAMERA_DEVICE)
        assertEquals(CameraState.REOPENING, camera.state)
        idle()
        assertEquals(CameraState.OPENED, camera.state)
    }

    @Test
    fun reopenOnlyWhileReopening() {
        // Kind -1 rejects a ReopenTask with IllegalStateException, while kind 30 on a cancelled
        // task does nothing.
        assertThrows(IllegalStateException::class.java) { run(-1, ReopenTask(camera.stateCallback)) }
        run(30, ReopenTask(camera.stateCallback).apply { cancelled = true })
        camera.state = CameraState.REOPENING_QUIRK
        // A forced open skips the camera list, so the unknown camera reaches the manager, which refuses it.
        assertThrows(IllegalArgumentException::class.java) { run(29, ReopenTask(camera.stateCallback)) }
    }

    @Test
    fun backfillIndexesDocumentsWithoutEntries() {
        addDocuments("a", "b", "c")
        store.execute("INSERT INTO index_entries (path) VALUES (?)", "b")
        val scheduler = L_2().apply { j = IndexBackfill(store); queue = TaskQueue() }
        // Only a and c lack entries, so kind 18 writes 2 and logs that count under
        // IndexBackfiller. It also leaves a ScheduledFuture in the payload's task field.
        run(18, scheduler)
        assertEquals(listOf("a", "b", "c"), rows("SELECT path FROM index_entries ORDER BY path"))
        assertEquals("Documents written: 2", ShadowLog.getLogsForTag("IndexBackfiller").single().msg)
        assertTrue(scheduler.task is ScheduledFuture<*>)
    }

    @Test
    fun gcRemovesOldestUnreferencedDocuments() {
        addDocuments("a", "b", "c", "d", "e")
        addMutation("alice", 1, "a")
        val scheduler = GcScheduler(StoreAccess(store), GcPolicy(3), TaskQueue())
        // Five documents, maximum 3, with a referenced by alice: the 5 - 3 = 2 oldest unreferenced
        // documents, b and c, are removed, leaving a, d and e.
        run(19, scheduler)
        assertEquals(listOf("a", "d", "e"), rows("SELECT path FROM remote_documents ORDER BY path"))
        assertTrue(scheduler.hasRun)
        assertNotNull(scheduler.pendingTask)
        // With maximum 10 against 3 documents, max(0, 3 - 10) is 0, so nothing more is removed.
        run(19, GcScheduler(StoreAccess(store), GcPolicy(10), TaskQueue()))
        assertEquals(3, rows("SELECT path FROM remote_documents").size)
    }

    @Test
    fun overlaysAreBuiltOnceForEveryUser() {
        addDocuments("a", "b", "c")
        store.execute("INSERT INTO index_entries (path) SELECT path FROM remote_documents")
        addMutation("alice", 1, "a")
        addMutation("alice", 3, "a")
        addMutation("alice", 2, "b")
        addMutation("bob", 4, "b")
        addMutation("bob", 5, "x")
        // Without the BUILD_OVERLAYS row in data_migrations, kind 20 writes no overlays.
        run(20, ValueHolder(store))
        assertTrue(rows("SELECT * FROM document_overlays").isEmpty())
        store.execute("INSERT INTO data_migrations (migration_name) VALUES (?)", "BUILD_OVERLAYS")
        // With the row present, each user's largest batch per path is saved. For alice, a gets
        // max(1, 3) = 3 and b gets 2; for bob, b gets 4 and x gets 5.
        run(20, ValueHolder(store))
        assertEquals(
            listOf("alice a 3", "alice b 2", "bob b 4", "bob x 5"),
            rows("SELECT uid, path, largest_batch_id FROM document_overlays ORDER BY uid, path")
        )
        // Paths that got overlays lose their index entries, leaving only c. The migration row is
        // removed, so the build runs only once.
        assertEquals(listOf("c"), rows("SELECT path FROM index_entries"))
        assertTrue(rows("SELECT * FROM data_migrations").isEmpty())
    }

    @Test
    fun requestCarriesConnectionInfoAndLogsItsOutcome() {
        val result = PendingResult()
        var sent: StreamRequest? = null
        // Kind 16 calls the operation with a StreamRequest carrying the datastore's connection
        // info.
        run(16, StoreComponent(Datastore("db-info"), RequestFunction { sent = it as StreamRequest; result }, queue))
        assertEquals("db-info", sent!!.connectionInfo)
        result.complete("ok")
        // The completion listener runs on queue, so an empty task queued after it waits until the
        // log line, tagged StoreComponent, has been written.
        onQueue {}
        assertTrue(ShadowLog.getLogsForTag("StoreComponent").single().msg.endsWith("succeeded"))
    }

    @Test
    fun openStreamSchedulesOneHealthCheck() {
        val stream = ManagedStream(queue, TaskTimer.HEALTH_CHECK)
        // Kind 22 opens the stream, resets backoff to 0 and schedules a health check; a second run
        // keeps the same check.
        run(22, StreamCallback(stream))
        val check = stream.healthCheck
        run(22, StreamCallback(stream))
        assertEquals(StreamState.Open, stream.state)
        assertEquals(0L, stream.backoff.delayMs)
        assertSame(check, stream.healthCheck)
        // Running the check itself makes the Open stream Healthy and clears healthCheck.
        StreamTask(stream, 1).run()
        assertEquals(StreamState.Healthy, stream.state)
        assertNull(stream.healthCheck)
    }

    @Test
    fun unansweredBackendGoesOffline() {
        val tracker = OnlineStateTracker().apply { timer = "timer" }
        // Kind 23 clears the timer, marks the tracker OFFLINE and logs that the backend didn't
        // respond.
        run(23, tracker)
        assertNull(tracker.timer)
        assertEquals(ConnectivityState.OFFLINE, tracker.state)
        assertTrue(ShadowLog.getLogsForTag("OnlineStateTracker").single().msg.startsWith("Backend didn't respond"))
        tracker.timer = "timer"
        // Running again, with the state already OFFLINE, throws IllegalStateException, though the
        // timer is still cleared.
        assertThrows(IllegalStateException::class.java) { run(23, tracker) }
        assertNull(tracker.timer)
    }

    @Test
    fun retryRunsOnlyOnItsQueueWithAPendingFuture() {
        var retries = 0
        // Scheduling starts the queue's worker thread, and the 60_000 ms delay keeps this future
        // pending while the retry runs.
        val future = queue.schedule(TaskTimer.HEALTH_CHECK, 60_000, {})
        val retry = L_2().also { it.queue = queue; it.j = future; it.task = Runnable { retries++ } }
        // On the queue thread, kind 25 cancels the pending future, leaves j null and runs the
        // task. The second run, with j null, runs nothing.
        onQueue { run(25, retry) }
        onQueue { run(25, retry) }
        assertTrue(future.isCancelled)
        assertNull(retry.j)
        assertEquals(1, retries)
        // Off the queue thread, verifyOnQueue's check throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(25, retry) }
    }

    @Test
    fun reportsTheActiveNetworkTransports() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        val got = ArrayList<Any?>()
        val watcher = NetworkWatcher(ResultSink { got.add(it) }, ServiceRef(manager))
        // Kind 26 sends the active network's transport names: first ["wifi"], then ["none"] once
        // the active network info is set to null.
        run(26, watcher)
        shadowOf(manager).setActiveNetworkInfo(null)
        run(26, watcher)
        assertEquals(listOf(listOf("wifi"), listOf("none")), got)
    }
}
