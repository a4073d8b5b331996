/*
 * Small holders for calls, ticks, listener registries and camera reopens, plus a task that fires a
 * registry's listeners.
 */
package platform

import android.os.Handler
import calls.CallHandle
import camera.CameraStateCallback

class CallTracker(@JvmField val handle: CallHandle?, @JvmField var pendingCall: Any?)

class TickProcessor(private val onTick: Runnable) {
    fun processTick() = onTick.run()
}

class ListenerRegistry(@JvmField val scheduler: Handler) {
    @JvmField val listeners = ArrayList<Runnable>()
}

class ListenerOwner(@JvmField val registry: ListenerRegistry)

class RegistryTask(private val kind: Int, private val registry: ListenerRegistry) : Runnable {
    override fun run() {
        // Kind 0 runs every listener, in list order, on the calling thread; it does not post to
        // scheduler.
        if (kind == 0) registry.listeners.forEach { it.run() }
    }
}

class ReopenTask(@JvmField val callback: CameraStateCallback) {
    @JvmField var cancelled = false
}
