/*
 * allBatches calls the supplier anew each time it is called, and the default supplier returns an
 * empty list.
 */
package store

import model.MutationBatch

/** The request side ([datastore], [operation], [queue]) or a user's mutation queue ([allBatches]). */
class StoreComponent(
    @JvmField val datastore: Any?,
    @JvmField val operation: Any?,
    @JvmField val queue: Any?,
    private val batches: () -> ArrayList<MutationBatch> = { ArrayList() }
) {
    fun allBatches() = batches()
}
