// Stand-in for an online-state tracker of a library that is not served.
package androidx.camera.core.impl

import android.util.Log
import network.ConnectivityState

class OnlineStateTracker {
    @JvmField var timer: Any? = null
    @JvmField var state = ConnectivityState.UNKNOWN

    fun logWarning(message: String) {
        Log.d("OnlineStateTracker", message)
    }

    fun setState(state: ConnectivityState) {
        this.state = state
    }
}
