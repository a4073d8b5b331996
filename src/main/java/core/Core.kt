/*
 * Holds the request, garbage-collection and overlay pieces of the store layer. DocumentsView reads
 * every batch from its mutation queue once. Then, for each document key, it saves the highest
 * batch id touching that key and drops the key's index entry.
 */
package core

import local.SchemaStore
import results.PendingResult
import store.StoreComponent
import java.util.concurrent.ScheduledFuture

class RequestFunction(private val fn: (Any?) -> PendingResult) {
    fun apply(request: Any?): Any? = fn(request)
}

class GcScheduler(@JvmField val localStore: Any?, @JvmField val gcPolicy: Any?, @JvmField val queue: Any?) {
    @JvmField var hasRun = false
    @JvmField var pendingTask: ScheduledFuture<*>? = null
}

class DocumentsView(
    documentCache: SchemaStore.DocumentCache,
    private val mutationQueue: StoreComponent,
    private val indexManager: SchemaStore.IndexManager,
    private val targetCache: SchemaStore.OverlayCache,
    kind: Int
) {
    /** Saves, for each of [docs], the largest id of the batches that touch it. */
    fun recalculateOverlays(docs: Map<String, String?>) = synchronized(sharedState) {
        val batches = mutationQueue.allBatches()
        for (key in docs.keys) {
            // A key that no batch touches is skipped, so its overlay and index entry stay as they
            // were. With batches 1{a}, 3{a} and 2{b}, key a saves 3 and key b saves 2.
            val largest = batches.filter { key in it.keys() }.maxOfOrNull { it.batchId } ?: continue
            targetCache.save(key, largest)
            indexManager.drop(key)
        }
    }

    companion object {
        /** Held while overlays are written, so two views do not interleave. */
        @JvmField val sharedState = Any()
    }
}
