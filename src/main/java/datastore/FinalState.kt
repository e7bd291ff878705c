/*
 * A State variant that holds a Throwable in finalException.
 */
package datastore

internal class FinalState<T>(val finalException: Throwable) : State<T>()
