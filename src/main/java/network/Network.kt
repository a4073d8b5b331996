/*
 * Defines connectivity states, a stream request that carries connection info, and a Callable body
 * that runs garbage collection.
 */
package network

import local.GcPolicy
import local.StoreAccess
import java.util.concurrent.Callable

enum class ConnectivityState { UNKNOWN, ONLINE, OFFLINE }

class StreamRequest(@JvmField val connectionInfo: Any?) {
    companion object {
        @JvmField val defaultInstance = StreamRequest(null)
    }
}

/** A transaction body, picked by [kind]. */
class TransactionTask(private val localStore: StoreAccess, private val kind: Int, private val arg: Any?) : Callable<Any?> {
    /**
     * Kind 2 collects with the GcPolicy in arg against the store's persistence and returns its
     * GcResults; other kinds return null.
     */
    override fun call(): Any? = if (kind == 2) (arg as GcPolicy).collect(localStore.persistence) else null
}
