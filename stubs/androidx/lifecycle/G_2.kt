// Stand-in for the process lifecycle owner of androidx.lifecycle, which is served only from
// Google's repository: its activity counts, its sent flags and its lifecycle registry.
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
