/*
 * Wraps one nullable value so it travels as a single payload.
 */
package common

class ValueHolder(@JvmField val value: Any?)
