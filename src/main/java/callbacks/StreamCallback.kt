/*
 * Wraps a stream, untyped and nullable, so it travels as one payload.
 */
package callbacks

class StreamCallback(@JvmField val stream: Any?)
