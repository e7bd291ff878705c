package app.analytics

import app.analytics.model.Event
import java.util.UUID

/**
 * Collects the dimensions of one event of the given type and revision.
 */
open class EventBuilder(private val eventType: String, private val exchangeVersion: Int) {
    /**
     * build copies this map with toMap, so puts made after build leave an event already built
     * unchanged.
     */
    private val dimensions = mutableMapOf<String, Any>()

    /**
     * A null value leaves the dimension out.
     */
    fun put(key: String, value: Any?) = apply { value?.let { dimensions[key] = it } }

    fun addDimension(key: String, value: Any?) = put(key, value)

    fun putString(key: String, value: String) = put(key, value)

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    fun putNumber(key: String, value: Number) = put(key, value)

    /**
     * Each call draws a new random id, so building twice gives two distinct events. externalId
     * always starts as null.
     */
    fun build(): Event = Event(UUID.randomUUID(), null, eventType, exchangeVersion, dimensions.toMap())
}
