package model

/** A batch of mutations that touches the documents [documentKeys]. */
class MutationBatch(@JvmField val batchId: Int, private val documentKeys: Set<String>) {
    fun keys() = documentKeys
}
