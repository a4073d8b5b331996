/*
 * Runs work on one dedicated scheduled thread and lets callers check that they are on it; DebugLog
 * formats a message and logs it at debug level.
 */
package util

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class TaskTimer { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK }

class TaskQueue {
    @Volatile private var thread: Thread? = null
    /**
     * The thread factory records the worker it creates. The executor creates that worker on first
     * use, so verifyOnQueue fails on every thread until something has been submitted.
     */
    @JvmField val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r).also { thread = it } }

    fun schedule(timer: TaskTimer, delayMs: Long, task: Runnable): ScheduledFuture<*> =
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS)

    fun verifyOnQueue() {
        check(Thread.currentThread() === thread) { "Not on the TaskQueue's thread" }
    }
}

object DebugLog {
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }
}
