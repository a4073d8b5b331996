/*
 * Carries no state; an instance is passed along for its type alone.
 */
package misc

class PendingListener
