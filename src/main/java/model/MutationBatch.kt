/*
 * One batch of mutations: its id and the document paths it touches.
 */
package model

class MutationBatch(@JvmField val batchId: Int, private val documentKeys: Set<String>) {
    fun keys() = documentKeys
}
