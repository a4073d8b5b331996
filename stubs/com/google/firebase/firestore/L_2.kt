// Stand-in for Firestore's scheduled task holder (served only by Google): j is the task's target
// or pending future.
package com.google.firebase.firestore

import java.util.concurrent.ScheduledFuture

class L_2 {
    @JvmField var task: Any? = null
    @JvmField var j: Any? = null
    @JvmField var queue: Any? = null

    fun v0() {
        (j as ScheduledFuture<*>?)?.cancel(false)
        j = null
    }
}
