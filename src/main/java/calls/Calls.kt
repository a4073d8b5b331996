/*
 * Tracks whether a call was cancelled or finished; release() only marks it finished.
 */
package calls

class CallState {
    @JvmField var cancelled = false
    @JvmField var finished = false
}

class CallHandle {
    @JvmField val state = CallState()

    fun release() {
        state.finished = true
    }
}
