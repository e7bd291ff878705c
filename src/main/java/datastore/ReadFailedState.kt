/*
 * A State variant that holds a Throwable in readException.
 */
package datastore

internal class ReadFailedState<T>(val readException: Throwable) : State<T>()
