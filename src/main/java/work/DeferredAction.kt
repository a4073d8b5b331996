/*
 * perform runs the wrapped action on the caller's thread when asked.
 */
package work

class DeferredAction(private val action: Runnable) {
    fun perform() = action.run()
}
