// Stand-in for androidx.lifecycle's process lifecycle owner and its registry (served only by Google).
package androidx.lifecycle

typealias l_2 = Lifecycle.Event

class G_2 {
    /** Activities started. */
    @JvmField var i = 0
    /** Activities resumed. */
    @JvmField var j = 0
    /** ON_PAUSE was sent. */
    @JvmField var k = true
    /** ON_STOP was sent. */
    @JvmField var l = true
    @JvmField val n = Registry()

    class Registry {
        @JvmField var currentState = Lifecycle.State.INITIALIZED

        fun e(event: l_2) {
            currentState = event.targetState
        }
    }
}
