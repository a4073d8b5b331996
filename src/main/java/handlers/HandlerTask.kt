package handlers

import android.app.Application
import recreate.RecreationCallbacks

/** Kind 19: [target], the callbacks, keeps the token [arg]. 20: the application [target] unregisters [arg]. */
class HandlerTask(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            19 -> (target as RecreationCallbacks).token = arg
            20 -> (target as Application).unregisterActivityLifecycleCallbacks(arg as RecreationCallbacks)
        }
    }
}
