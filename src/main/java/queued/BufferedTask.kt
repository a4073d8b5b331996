/*
 * Wraps one Runnable so that a TaskBuffer's pending list can hold it.
 */
package queued

class BufferedTask(@JvmField val action: Runnable)
