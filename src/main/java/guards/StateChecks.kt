/*
 * verify throws IllegalStateException carrying message when condition is false.
 */
package guards

object StateChecks {
    @JvmStatic
    fun verify(message: String?, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
