/*
 * Runs one of many small jobs on the main thread or a task queue, choosing the job by an integer
 * kind and casting the single payload to the type that job expects. A payload of the wrong type
 * fails with ClassCastException when run is called, not at construction. Several jobs reschedule
 * themselves by queuing a new DispatchTask with the same kind and payload, so one instance starts
 * a periodic chain. Camera jobs check the controller's state before acting and drop the work in
 * other states. Activity recreation goes through a private helper that may use reflective
 * framework hooks before falling back to a plain recreate.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.hardware.camera2.CameraDevice
import android.net.ConnectivityManager
import android.os.Build

import androidx.camera.core.impl.OnlineStateTracker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import auth.User

import buffer.TaskBuffer

import callbacks.StreamCallback

import camera.CameraDeviceController
import camera.CameraState
import camera.CameraStateCallback
import camera.OpenRetryTask

import checks.Assertions

import com.google.firebase.firestore.L_2
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager

import common.ValueHolder

import connectivity.NetworkWatcher

import core.DocumentsView
import core.GcScheduler
import core.RequestFunction

import events.ResultSink

import futures.CancellableFuture

import guards.StateChecks

import handlers.HandlerTask

import java.util.Locale

import listeners.CompletionListener

import local.GcPolicy
import local.IndexBackfill
import local.RowCallback
import local.SchemaStore
import local.StoreAccess

import misc.PendingListener

import netinfo.ConnectivityTypes

import network.ConnectivityState
import network.StreamRequest
import network.TransactionTask

import platform.CallTracker
import platform.ListenerOwner
import platform.RegistryTask
import platform.ReopenTask
import platform.TickProcessor

import queued.BufferedTask

import recreate.RecreateHelper
import recreate.RecreationCallbacks

import refs.TargetRef

import results.PendingResult

import store.StoreComponent

import stream.Datastore
import stream.ManagedStream
import stream.StreamState
import stream.StreamTask

import ui.PendingUpdate

import util.DebugLog
import util.TaskQueue
import util.TaskTimer

import widgets.ResizingView

import work.DeferredAction

/**
 * A Runnable that runs one of several small tasks, picked by [kind], on the
 * object held in [payload].
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val payload: Any
) : Runnable {

    /**
     * Exactly one branch runs per call, and any kind outside 0 to 28 reaches the else branch,
     * which treats the payload as a ReopenTask.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // The flag is set whatever the task's state, but resume is called only when the
                // state is already STARTED.
                val task = (payload as ValueHolder).value as DelayedStartTask
                task.delayElapsed = true
                if (task.state == TaskState.STARTED) {
                    task.resume()
                }
            }
            1 -> {
                (payload as ResultSink).send(null)
            }
            2 -> {
                val retryTask = payload as OpenRetryTask
                // The retry runs only in PENDING_OPEN or OPENING_WITH_ERROR, so a retry that fires
                // after the controller has moved to any other state does nothing.
                if (retryTask.controller.state == CameraState.PENDING_OPEN ||
                    retryTask.controller.state == CameraState.OPENING_WITH_ERROR
                ) {
                    retryTask.controller.tryOpenCamera(false)
                }
            }
            3 -> {
                val targetRef = payload as TargetRef
                // Reconfiguration happens only in OPENED, and any other state skips it silently.
                if ((targetRef.target as CameraDeviceController).state == CameraState.OPENED) {
                    (targetRef.target as CameraDeviceController).reconfigure()
                }
            }
            // Passing true asks the future to interrupt work that is already running, not just to
            // stop work that has not started.
            4 -> {
                (payload as CancellableFuture).cancel(true)
            }
            5 -> {
                val owner = payload as ProcessLifecycleOwner
                val lifecycleRegistry = owner.registry
                // ON_PAUSE is dispatched before ON_STOP. Because pauseSent may be set just above, both
                // events can go out in the same run.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // With resumedCounter 0, startedCounter 0 and pauseSent false, one run sends
                // ON_PAUSE then ON_STOP. With resumedCounter 0 and startedCounter 1, only ON_PAUSE
                // goes out. With resumedCounter 1 and pauseSent still false, nothing is sent.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            6 -> {
                (payload as ResizingView).requestLayout()
            }
            7 -> {
                NativeMapImpl.a(payload as NativeMapImpl)
            }
            8 -> {
                FpsManager.a(payload as FpsManager)
            }
            9 -> {
                PendingUpdate.dispatch(payload as PendingUpdate)
            }
            10 -> {
                (payload as DeferredAction).perform()
            }
            11 -> {
                // The handle is released only when its call is neither cancelled nor finished,
                // while pendingCall is cleared in every case, including a null handle.
                val tracker = payload as CallTracker
                val handle = tracker.handle
                if (handle != null) {
                    val callState = handle.state
                    if (!callState.cancelled && !callState.finished) {
                        handle.release()
                    }
                }
                tracker.pendingCall = null
            }
            12 -> {
                (payload as TickProcessor).processTick()
            }
            13 -> {
                val registry = (payload as ListenerOwner).registry
                // No registry work runs here: a RegistryTask is posted to the registry's own
                // scheduler and runs later.
                registry.scheduler.post(
                    RegistryTask(0, registry)
                )
            }
            14 -> {
                (payload as io.flutter.plugin.platform.q_2).e(false)
            }
            15 -> {
                val activity = payload as Activity

                // Skip the recreate if the Activity is already finishing
                if (!activity.isFinishing) {
                    // Reading a field of the helper makes sure its reflective lookups are initialized
                    RecreateHelper.activityThreadClass
                    // The short-circuit means the legacy hook is never tried on P or newer. Below
                    // P, recreate is called here only when the hook returns false, so the activity
                    // is never recreated twice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ||
                        !recreateWithLegacyHook(activity, Build.VERSION.SDK_INT)
                    ) {
                        // Trigger the recreation
                        activity.recreate()
                    }
                }
            }
            16 -> {
                val component = payload as StoreComponent
                val datastore = component.datastore as Datastore
                StreamRequest.defaultInstance
                val connectionInfo = datastore.connectionInfo
                // The request is built from the datastore's connection info, and its completion is
                // handled on the queue's executor by a listener that gets both the component and
                // this request.
                val request = StreamRequest(connectionInfo)

                ((component.operation as RequestFunction).apply(request) as PendingResult)
                    .addOnCompleteListener(
                        (component.queue as TaskQueue).executor,
                        CompletionListener(component, 29, request),
                    )
            }
            17 -> {
                payload as PendingListener
            }
            18 -> {
                val scheduler = payload as L_2
                val backfill = scheduler.j as IndexBackfill
                // The transaction's result is cast to Int and only logged.
                val documentsWritten = backfill.persistence.runTransaction(
                    "Backfill Indexes",
                    com.mapbox.maps.g_2(16, backfill)
                ) as Int
                DebugLog.debug(
                    "IndexBackfiller",
                    "Documents written: %s",
                    documentsWritten
                )
                // Schedule the next backfill run
                scheduler.task = (scheduler.queue as TaskQueue).schedule(
                    TaskTimer.INDEX_BACKFILL, IndexBackfill.backfillDelay, DispatchTask(18, scheduler)
                )
            }
            19 -> {
                val scheduler = payload as GcScheduler
                val localStore = scheduler.localStore as StoreAccess
                val policy = scheduler.gcPolicy as GcPolicy

                // hasRun is set and the next collection is scheduled only when this transaction
                // returns without throwing.
                localStore.persistence.runTransaction(
                    "Collect garbage",
                    TransactionTask(localStore, 2, policy)
                )
                scheduler.hasRun = true

                // Schedule the next collection
                scheduler.pendingTask = (scheduler.queue as TaskQueue).schedule(
                    TaskTimer.GARBAGE_COLLECTION, GcPolicy.collectionDelay, DispatchTask(19, scheduler)
                )
            }
            20 -> {
                val schemaStore = (payload as ValueHolder).value as SchemaStore
                // The single-element array is a mutable cell that RowCallback can write during
                // forEachRow. It starts false, so without a write the migration is skipped.
                val hasMigration = arrayOf(false)

                schemaStore
                    .query("SELECT migration_name FROM data_migrations")
                    .forEachRow(RowCallback(1, hasMigration))

                if (hasMigration[0]) {
                    // A set keeps each uid once. use closes the cursor even if reading a row
                    // throws.
                    val users = HashSet<String>()
                    schemaStore.query("SELECT DISTINCT uid FROM mutation_queues")
                        .openCursor()
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                users.add(cursor.getString(0))
                            }
                        }

                    for (user in users) {
                        // Each uid becomes its own User key, and the queue, index manager and
                        // target cache are all looked up for that user.
                        val userKey = User(user)

                        val mutationDelegate = schemaStore.mutationQueueFor(
                            userKey,
                            schemaStore.targetCacheFor(userKey)
                        )

                        // Keys from all batches go into one set, so a document touched by several
                        // batches is loaded only once.
                        val mutations = HashSet<Any?>()
                        for (batch in mutationDelegate.allBatches()) {
                            mutations.addAll(
                                batch.keys()
                            )
                        }

                        val indexManager = schemaStore.indexManagerFor(userKey)
                        DocumentsView.sharedState
                        val targetCache = schemaStore.targetCacheFor(userKey)
                        val documentCache = schemaStore.documentCache

                        // Overlays are recalculated only for the documents that getAll returns for
                        // those collected keys.
                        DocumentsView(documentCache, mutationDelegate, indexManager, targetCache, 26)
                            .recalculateOverlays(documentCache.getAll(mutations))
                    }

                    // The marker row is deleted only after every user has been processed, so an
                    // exception in the loop leaves it in place. Only the BUILD_OVERLAYS row is
                    // removed, whatever names the first query returned.
                    schemaStore.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            21 -> {
                val buffer = payload as TaskBuffer

                while (true) {
                    // Pending actions run front to back until the list is empty or activeTask is
                    // set. Each action runs before it is removed, so one that throws stays at
                    // index 0. If the second of three actions sets activeTask, the first two are
                    // removed and the third is kept.
                    if (buffer.pending.isEmpty() || buffer.activeTask != null) {
                        return
                    }
                    (buffer.pending[0] as BufferedTask).action.run()
                    buffer.pending.removeAt(0)
                }
            }
            22 -> {
                val callback = payload as StreamCallback
                val stream = callback.stream as ManagedStream
                // The identity hash is printed in hex so log lines from different stream instances
                // can be told apart.
                DebugLog.debug(stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                stream.state = StreamState.Open
                // The backoff is reset on every successful open.
                stream.backoff.reset()
                // A health check is scheduled only when none is pending, so repeated opens do not
                // stack timers.
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.queue.schedule(
                        stream.healthTimer, ManagedStream.healthCheckDelay, StreamTask(stream, 1)
                    )
                }
            }
            23 -> {
                val tracker = payload as OnlineStateTracker
                // timer is cleared before the assertion, so it is null even if the assertion throws.
                tracker.timer = null
                Assertions.verify(
                    "Timer should be canceled if we transitioned to a different state.",
                    tracker.state == ConnectivityState.UNKNOWN
                )
                // The message is formatted with Locale.ENGLISH and logged only after the assertion
                // has passed.
                tracker.logWarning(
                    String.format(Locale.ENGLISH, "Backend didn't respond within 10 seconds\n")
                )
                // OFFLINE is set only when verify returns, so a failed assertion leaves the state
                // unchanged even though the timer is already null.
                tracker.setState(ConnectivityState.OFFLINE)
            }
            24 -> {
                // This branch always throws, so the error surfaces on whatever thread executes the
                // task.
                val throwable = payload as Throwable

                if (throwable is OutOfMemoryError) {
                    // OutOfMemoryError has no constructor that takes a cause, so the original
                    // error is attached afterwards with initCause.
                    val e = OutOfMemoryError(
                        "Firestore (25.1.3) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.",
                    )
                    e.initCause(throwable)
                    throw e
                } else {
                    // Any other throwable, checked or not, is wrapped in a RuntimeException with
                    // the original as its cause.
                    throw RuntimeException(
                        "Internal error in Cloud Firestore (25.1.3).", throwable
                    )
                }
            }
            25 -> {
                val retryTask = payload as L_2
                (retryTask.queue as TaskQueue).verifyOnQueue()
                if (retryTask.j != null) {
                    retryTask.v0()
                    (retryTask.task as Runnable).run()
                }
            }
            26 -> {
                val watcher = payload as NetworkWatcher
                val sink = watcher.sink
                val connectivityManager: ConnectivityManager =
                    watcher.serviceRef.service as ConnectivityManager
                // activeNetwork is null when no network is active. The capabilities looked up for
                // it, null or not, are passed on as they are.
                val network = connectivityManager.activeNetwork
                sink.send(ConnectivityTypes.fromCapabilities(connectivityManager.getNetworkCapabilities(network)))
            }
            27 -> {
                val controller = payload as CameraDeviceController
                // Both flags are cleared before the state switch, so every branch below sees no
                // config-and-close in progress.
                controller.configAndCloseActive = false
                controller.configAndClosePending = false
                controller.debugLog("OpenCameraConfigAndClose is done, state: " + controller.state, null)
                when (controller.state) {
                    CameraState.CLOSING, CameraState.RELEASING -> {
                        // Closing or releasing requires that no sessions are still being released
                        // before finishClose runs.
                        StateChecks.verify(null, controller.releasingSessions.isEmpty())
                        controller.finishClose()
                    }

                    CameraState.REOPENING -> {
                        // A nonzero error code sends the reopen through the state callback's
                        // scheduler, while zero opens the camera again at once.
                        if (controller.errorCode != 0) {
                            controller.debugLog(
                                "OpenCameraConfigAndClose in error: " + CameraDeviceController.errorName(controller.errorCode), null
                            )
                            controller.stateCallback.scheduleReopen()
                        } else {
                            controller.tryOpenCamera(false)
                        }
                    }

                    else -> {
                        // Other states are only logged, and no open or close is started.
                        controller.debugLog(
                            "OpenCameraConfigAndClose finished while in state: " + controller.state, null
                        )
                    }
                }
            }
            // This closes the device directly and consults no controller state.
            28 -> {
                (payload as CameraDevice).close()
            }
            else -> {
                val reopenTask = payload as ReopenTask
                // A cancelled ReopenTask does nothing, including no state check.
                if (!reopenTask.cancelled) {
                    val stateCallback = reopenTask.callback as CameraStateCallback
                    // Before opening again, the controller must still be in REOPENING or
                    // REOPENING_QUIRK.
                    StateChecks.verify(
                        null,
                        stateCallback.controller.state == CameraState.REOPENING ||
                            stateCallback.controller.state == CameraState.REOPENING_QUIRK
                    )
                    // Both paths pass true, unlike the plain retries in kinds 2 and 27, which pass
                    // false.
                    if (stateCallback.shouldForceOpen()) {
                        stateCallback.controller.tryForceOpenCamera(true)
                    } else {
                        stateCallback.controller.tryOpenCamera(true)
                    }
                }
            }
        }
    }

    /**
     * Recreates [activity] through hidden framework hooks. Returns false when
     * that is not possible or fails, in which case the caller recreates normally.
     */
    private fun recreateWithLegacyHook(activity: Activity, sdk: Int): Boolean {
        // On API 26 and 27 the relaunch goes through a hidden method, which must have been found
        val isRequiredLevel = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
        // The guard also returns false at any level when neither performStop method was found. For
        // example, SDK 27 without the relaunch method returns false, and SDK 25 with only one
        // performStop method present goes on.
        val relaunchMethod = RecreateHelper.requestRelaunchMethod
        if ((isRequiredLevel && relaunchMethod == null) ||
            (RecreateHelper.performStopMethodLegacy == null && RecreateHelper.performStopMethod == null)
        ) {
            return false
        }

        // If any step before the recreation fails, nothing has been changed and
        // the caller simply recreates as before.
        val token: Any
        val activityThread: Any
        val callback: RecreationCallbacks
        val application: Application
        try {
            // A null token or a failed read returns false before any callback is registered, so
            // nothing needs undoing.
            token = RecreateHelper.tokenField.get(activity) ?: return false
        } catch (t: Throwable) {
            return false
        }

        // Install the hook before calling anything which might fail
        try {
            // A null main-thread value returns false before registration as well.
            activityThread = RecreateHelper.mainThreadField.get(activity) ?: return false
            application = activity.application
            callback = RecreationCallbacks(activity)
            application.registerActivityLifecycleCallbacks(callback)
        } catch (t: Throwable) {
            return false
        }

        val handler = RecreateHelper.mainHandler

        try {
            // The task is posted, not run, so it executes on the main handler after messages
            // already queued there.
            handler.post(
                HandlerTask(callback, 19, token)
            )
        } catch (t: Throwable) {
            return false
        }

        try {
            // On API 26 and 27 the relaunch goes through reflection; on other levels below P,
            // recreate is called while the hook is registered.
            if (isRequiredLevel) {
                // relaunchMethod is non-null here, because on API 26 and 27 the guard above already
                // returned false when it was null. The call passes nine arguments after activityThread.
                relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
            } else {
                // Trigger the recreation.
                activity.recreate()
            }
        } catch (t: Throwable) {
            // The recreation failed: remove the hook again and let the caller recreate normally
            try {
                handler.post(HandlerTask(application, 20, callback))
            } catch (postError: Throwable) {
                return false
            }
            // Both outcomes of posting the removal return false, so the caller recreates normally
            // either way.
            return false
        }

        // Remove the hook once the queued work has run
        try {
            // The removal is posted after the recreation call, so on the main handler it runs
            // after the task posted earlier.
            handler.post(
                HandlerTask(application, 20, callback)
            )
        } catch (t: Throwable) {
            return false
        }

        // True tells the caller the recreation has already been started, so it must not call
        // recreate itself.
        return true
    }
}
