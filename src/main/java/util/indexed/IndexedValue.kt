/*
 * Pairs an element with its zero-based position, as produced by the indexed iterator.
 */
package util.indexed

data class IndexedValue<out T>(val index: Int, val value: T)
