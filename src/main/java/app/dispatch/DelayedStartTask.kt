/*
 * Holds work that runs once resume() is called, with the state set to RESUMED just before the work
 * runs.
 */
package app.dispatch

enum class TaskState { CREATED, STARTED, RESUMED }

class DelayedStartTask(private val work: Runnable) {
    @JvmField var delayElapsed = false
    @JvmField var state = TaskState.CREATED

    fun resume() {
        state = TaskState.RESUMED
        work.run()
    }
}
