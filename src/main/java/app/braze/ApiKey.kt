/*
 * Wraps a key string so instances compare, hash, print and serialize to JSON purely by that raw
 * string, with nothing added around it.
 */
package app.braze

import com.braze.models.IPutIntoJson

class ApiKey(private val apiKey: String) : IPutIntoJson<String> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiKey) return false

        val otherKey = other
        if (apiKey != otherKey.apiKey) return false

        return true
    }

    override fun hashCode(): Int {
        return apiKey.hashCode()
    }

    override fun toString(): String {
        return apiKey
    }

    override fun forJsonPut(): String {
        return apiKey
    }
}
