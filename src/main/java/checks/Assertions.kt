/*
 * Lets StateChecks also be used under the name Assertions.
 */
package checks

typealias Assertions = guards.StateChecks
