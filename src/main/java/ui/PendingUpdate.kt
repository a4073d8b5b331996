/*
 * dispatch runs the wrapped update at once on the calling thread.
 */
package ui

class PendingUpdate(private val update: Runnable) {
    companion object {
        @JvmStatic
        fun dispatch(p: PendingUpdate) = p.update.run()
    }
}
