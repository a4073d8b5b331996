// Stand-in for the online-state tracker that ships compiled in a vendor's library, which is not
// served: its pending timer, its state, its log and its state change.
package androidx.camera.core.impl

import android.util.Log
import network.ConnectivityState

class q0 {
    /** The pending timer. */
    @JvmField var l: Any? = null
    /** The current ConnectivityState. */
    @JvmField var k: Any? = ConnectivityState.UNKNOWN

    fun a(message: String) {
        Log.d("OnlineStateTracker", message)
    }

    fun c(state: ConnectivityState) {
        k = state
    }
}
