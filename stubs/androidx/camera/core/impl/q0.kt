// Stand-in for an online-state tracker of a library that is not served.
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
