package util.indexed

import java.util.NoSuchElementException

/**
 * Returns the value for the given [key], or the implicit default when the map is a [MapWithDefault].
 * Throws [NoSuchElementException] if there is no such [key] in the map.
 */
public fun <K, V> Map<K, V>.getValueOrThrow(key: K): V {
    if (this is MapWithDefault<K, V>) return this.getOrImplicitDefault(key)
    val value = get(key)
    // A null result alone is ambiguous; containsKey tells a stored null apart from an absent key.
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    @Suppress("UNCHECKED_CAST")
    return value as V
}
