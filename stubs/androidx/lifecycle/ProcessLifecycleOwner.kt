// Stand-in for androidx.lifecycle's process lifecycle owner and its registry (served only by Google).
package androidx.lifecycle

class ProcessLifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = Registry()

    class Registry {
        @JvmField var currentState = Lifecycle.State.INITIALIZED

        fun handleLifecycleEvent(event: Lifecycle.Event) {
            // Only sets the state; LifecycleRegistry also notifies observers.
            currentState = event.targetState
        }
    }
}
