/*
 * Owns one SQLiteDatabase and creates any missing tables on construction. It offers statement
 * execution, queries, transactions and per-user views, all on the same connection. Writes go
 * through execute, which returns the change count. Reads go through Query, whose cursors
 * forEachRow and getAll close after use. mutationQueueFor rebuilds a user's MutationBatch list
 * from the mutations rows every time allBatches is called.
 */
package local

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import auth.User
import model.MutationBatch
import store.StoreComponent
import java.util.concurrent.Callable

class SchemaStore(@JvmField val db: SQLiteDatabase) {
    init {
        for (table in listOf(
            "data_migrations (migration_name TEXT PRIMARY KEY)",
            "mutation_queues (uid TEXT PRIMARY KEY)",
            "mutations (uid TEXT, batch_id INTEGER, path TEXT)",
            "remote_documents (path TEXT PRIMARY KEY, contents TEXT, read_time INTEGER)",
            "document_overlays (uid TEXT, path TEXT, largest_batch_id INTEGER, PRIMARY KEY (uid, path))",
            "index_entries (path TEXT PRIMARY KEY)"
        )) db.execSQL("CREATE TABLE IF NOT EXISTS $table")
    }

    @JvmField val documentCache = DocumentCache()

    fun query(sql: String, vararg args: String) = Query(sql, args)

    /** Returns how many rows [sql] changed. */
    fun execute(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        statement.executeUpdateDelete()
    }

    /**
     * The transaction commits only if body returns. If body throws, endTransaction in finally
     * rolls back and the exception propagates.
     */
    fun runTransaction(label: String, body: Callable<*>): Any? {
        db.beginTransaction()
        try {
            val result = body.call()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    fun mutationQueueFor(user: User, targetCache: OverlayCache) = StoreComponent(null, null, null) {
        // LinkedHashMap keeps batches in first-seen row order, so rows (1,a), (3,a), (2,b) give
        // batches 1{a}, 3{a}, 2{b}.
        val batches = LinkedHashMap<Int, MutableSet<String>>()
        query("SELECT batch_id, path FROM mutations WHERE uid = ?", user.uid).forEachRow {
            batches.getOrPut(it.getInt(0)) { HashSet() }.add(it.getString(1))
        }
        batches.mapTo(ArrayList()) { (id, keys) -> MutationBatch(id, keys) }
    }

    fun targetCacheFor(user: User) = OverlayCache(user.uid)

    fun indexManagerFor(user: User) = IndexManager()

    inner class Query(private val sql: String, private val args: Array<out String>) {
        fun openCursor(): Cursor = db.rawQuery(sql, args)

        fun forEachRow(callback: (Cursor) -> Unit) = openCursor().use { while (it.moveToNext()) callback(it) }
    }

    /** Where a user's document overlays are saved. */
    inner class OverlayCache(private val uid: String) {
        /**
         * INSERT OR REPLACE on the (uid, path) key overwrites any earlier overlay for the same
         * user and document.
         */
        fun save(key: String, largestBatchId: Int) = execute(
            "INSERT OR REPLACE INTO document_overlays (uid, path, largest_batch_id) VALUES (?, ?, ?)", uid, key, largestBatchId
        )
    }

    inner class IndexManager {
        /** Drops the index entry of [key], so the next backfill writes it again. */
        fun drop(key: String) = execute("DELETE FROM index_entries WHERE path = ?", key)
    }

    inner class DocumentCache {
        /**
         * Runs one query per key. A key with no row maps to null, and a key that is not a String
         * fails the cast.
         */
        fun getAll(keys: Collection<*>) = keys.associate { key ->
            key as String to query("SELECT contents FROM remote_documents WHERE path = ?", key).openCursor()
                .use { if (it.moveToFirst()) it.getString(0) else null }
        }
    }
}

class RowCallback(private val kind: Int, private val slot: Array<Boolean>) : (Cursor) -> Unit {
    override fun invoke(row: Cursor) {
        // Kind 1 sets slot[0] once any row's first column reads BUILD_OVERLAYS; the one-element
        // array lets the caller read the result after the row loop. Other kinds ignore rows.
        if (kind == 1 && row.getString(0) == "BUILD_OVERLAYS") slot[0] = true
    }
}
