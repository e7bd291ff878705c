/*
 * Defines a string-keyed store of S values; get also serves as the [] operator.
 */
package app.storage

interface KeyValueStorage<S> {
    fun write(key: String, data: S)
    operator fun get(key: String): S?
    fun remove(key: String)
}
