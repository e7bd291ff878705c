/*
 * A single shared State instance, typed as State of Any, with no data.
 */
package datastore

internal object UninitializedState : State<Any>()
