package common

import sdk.shared.core.common.util.DateFormat
import java.util.Date
import java.util.UUID

/**
 * Drops null values and writes dates and UUIDs as text, so a request body holds JSON values only.
 */
fun sanitize(map: Map<String, Any?>): Map<String, Any> =
    map.mapNotNull { (key, value) -> sanitizeValue(value)?.let { key to it } }.toMap()

/**
 * Nested maps are rebuilt with string keys and their nulls dropped. Nulls inside lists are dropped
 * too, which shifts the later items.
 */
private fun sanitizeValue(value: Any?): Any? = when (value) {
    is Date -> DateFormat.formatter().format(value)
    is UUID -> value.toString()
    is Map<*, *> -> sanitize(value.entries.associate { it.key.toString() to it.value })
    is List<*> -> value.mapNotNull { sanitizeValue(it) }
    else -> value
}

/**
 * A cloud id is usable when it is not blank; anything else is null.
 */
fun String.validateCloudId(): String? = takeIf { it.isNotBlank() }
