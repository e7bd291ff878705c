/*
 * Declares a suspending update that takes a suspending T-to-T transform and returns a T.
 */
package datastore

internal interface DataUpdater<T> {
    abstract suspend fun update(transform: suspend (t: T) -> T): T
}
