/*
 * Models a backend stream with its state, backoff delay and pending health check, plus a task that
 * promotes an open stream to healthy.
 */
package stream

import util.TaskQueue
import util.TaskTimer
import java.util.concurrent.ScheduledFuture

enum class StreamState { Initial, Open, Healthy }

class Datastore(@JvmField val connectionInfo: Any?)

class Backoff(@JvmField var delayMs: Long) {
    fun reset() {
        delayMs = 0
    }
}

class ManagedStream(@JvmField val queue: TaskQueue, @JvmField val healthTimer: TaskTimer) {
    @JvmField var state = StreamState.Initial
    @JvmField val backoff = Backoff(1_000)
    @JvmField var healthCheck: ScheduledFuture<*>? = null

    companion object {
        @JvmField var healthCheckDelay = 10_000L
    }
}

class StreamTask(private val stream: ManagedStream, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 1) return
        // healthCheck is cleared either way, but only an Open stream becomes Healthy; an Initial
        // stream stays Initial.
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}
