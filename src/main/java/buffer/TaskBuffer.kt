/*
 * Holds pending tasks in order, plus activeTask, which is null while no task is active.
 */
package buffer

class TaskBuffer {
    @JvmField val pending = ArrayList<Any>()
    @JvmField var activeTask: Any? = null
}
