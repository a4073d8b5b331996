/*
 * Picked by kind, either stores a token on RecreationCallbacks (kind 19), which it needs before
 * stopping an activity, or unregisters them from the Application (kind 20). Other kinds do
 * nothing.
 */
package handlers

import android.app.Application
import recreate.RecreationCallbacks

class HandlerTask(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            19 -> (target as RecreationCallbacks).token = arg
            20 -> (target as Application).unregisterActivityLifecycleCallbacks(arg as RecreationCallbacks)
        }
    }
}
