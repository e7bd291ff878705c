/*
 * Declares a single operation that reports a count as an Int.
 */
package app.util

interface Counter {
    fun count(): Int
}
