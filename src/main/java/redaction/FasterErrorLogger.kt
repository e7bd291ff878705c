/*
 * Contract for reporting an error message under a tag.
 */
package redaction

interface FasterErrorLogger {
    fun report(tag: String, message: String)
}
