package app.analytics.request

import common.sanitize
import java.util.Date
import java.util.UUID

/**
 * One tracked event as it is sent.
 */
data class EventData(
    val id: UUID,
    val externalId: String?,
    val type: String,
    val revision: Int,
    val dimensions: Map<String, Any>,
    val timestamp: Date,
    val ntpTimestamp: Date?,
) {
    /**
     * The string keys are the wire names. The dimensions go nested unchanged.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "id" to id,
            "externalId" to externalId,
            "type" to type,
            "revision" to revision,
            "dimensions" to dimensions,
            "timestamp" to timestamp,
            "ntpTimestamp" to ntpTimestamp,
        )
    )
}

/**
 * An event waiting in the buffer, with the device, user and session it belongs to.
 */
data class EventRecord(val deviceId: UUID, val userId: String?, val sessionId: UUID, val eventData: EventData)

/**
 * Body of the v3/event request: the events of one device, user and session.
 */
data class EventRequest(val deviceId: UUID, val userId: String?, val sessionId: UUID, val events: List<EventData>) {
    /**
     * The events are nested as maps under "events"; all of them share this device, user and
     * session.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "deviceId" to deviceId,
            "userId" to userId,
            "sessionId" to sessionId,
            "events" to events.map { it.toMap() },
        )
    )
}
