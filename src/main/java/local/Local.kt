/*
 * Wraps access to SchemaStore and runs two maintenance statements on it. One is an index backfill
 * that returns how many entries it added. The other is a garbage collection bounded by document
 * count.
 */
package local

class StoreAccess(@JvmField val persistence: SchemaStore)

class GcResults(@JvmField val removed: Int)

class IndexBackfill(@JvmField val persistence: SchemaStore) {
    fun backfill(): Int = persistence.execute(
        "INSERT INTO index_entries (path) SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)"
    )

    companion object {
        @JvmField var backfillDelay = 60_000L
    }
}

/** Keeps at most [maximum] documents cached, removing the oldest that no mutation refers to. */
class GcPolicy(private val maximum: Int) {
    /**
     * With five documents read at times 0 to 4, a referenced by a mutation and maximum 3, LIMIT is
     * 5 - 3 = 2, so b and c are deleted. The max(0, ...) matters because SQLite treats a negative
     * LIMIT as no limit.
     */
    fun collect(store: SchemaStore) = GcResults(
        store.execute(
            "DELETE FROM remote_documents WHERE path IN (SELECT path FROM remote_documents " +
                "WHERE path NOT IN (SELECT path FROM mutations) ORDER BY read_time " +
                "LIMIT max(0, (SELECT COUNT(*) FROM remote_documents) - ?))",
            maximum
        )
    )

    companion object {
        @JvmField var collectionDelay = 300_000L
    }
}
