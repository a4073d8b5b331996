/*
 * Holds one nullable target reference as a payload.
 */
package refs

class TargetRef(@JvmField val target: Any?)
