// Stand-in for a scheduled task holder of Firebase Firestore, which is served only from Google's
// repository: i_2 the task (or its future), j its target or pending future, k its queue.
package com.google.firebase.firestore

import java.util.concurrent.ScheduledFuture

class L_2 {
    @JvmField var i_2: Any? = null
    @JvmField var j: Any? = null
    @JvmField var k: Any? = null

    /** Cancels and clears the pending future in j. */
    fun v0() {
        (j as ScheduledFuture<*>?)?.cancel(false)
        j = null
    }
}
