/*
 * For kind 29, logs at debug level, under the owner's class name, whether the request's result
 * completed exceptionally; other kinds ignore completion.
 */
package listeners

import results.PendingResult
import util.DebugLog

class CompletionListener(private val owner: Any, private val kind: Int, private val arg: Any?) {
    fun onComplete(result: PendingResult) {
        if (kind == 29) {
            val outcome = if (result.isCompletedExceptionally) "failed" else "succeeded"
            DebugLog.debug(owner.javaClass.simpleName, "Request %s %s", arg, outcome)
        }
    }
}
