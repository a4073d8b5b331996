/*
 * A CompletableFuture whose listeners run on a chosen executor once it completes, each receiving
 * the result object itself rather than its value.
 */
package results

import listeners.CompletionListener
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class PendingResult : CompletableFuture<Any?>() {
    fun addOnCompleteListener(executor: Executor, listener: CompletionListener) {
        whenCompleteAsync({ _, _ -> listener.onComplete(this) }, executor)
    }
}
