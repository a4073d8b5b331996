// Stand-in for Firestore's scheduled task holder (served only by Google): i_2 the task or its
// future, j its target or pending future, k its queue.
package com.google.firebase.firestore

import java.util.concurrent.ScheduledFuture

class L_2 {
    @JvmField var i_2: Any? = null
    @JvmField var j: Any? = null
    @JvmField var k: Any? = null

    fun v0() {
        (j as ScheduledFuture<*>?)?.cancel(false)
        j = null
    }
}
