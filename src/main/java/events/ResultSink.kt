/*
 * Forwards each sent value, null included, to the receiver lambda.
 */
package events

class ResultSink(private val receiver: (Any?) -> Unit) {
    fun send(value: Any?) = receiver(value)
}
