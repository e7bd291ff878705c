/*
 * Three request bodies cover a session's life: opening it with the full device context, sending a
 * changed user, location or session properties, and closing it. Each body turns into a map the
 * same way. Nullable fields go in as null, geoPoint becomes a nested map through the shared
 * GeoPoint extension, and sanitize gives the final Map<String, Any>. Each body carries a device
 * timestamp and an optional NTP timestamp.
 */
package app.analytics.request

import api.toMap
import com.drabeza.faster.sdk.analytics.model.GeoPoint
import common.sanitize
import java.util.Date
import java.util.UUID

/**
 * Body of the v3/session request that opens a session.
 */
data class SessionRequest(
    val sessionId: UUID,
    val deviceId: UUID,
    val userId: String?,
    val geoPoint: GeoPoint?,
    val systemVersion: String,
    val appVersion: String,
    val buildNumber: String?,
    val sdkVersion: String?,
    val pushToken: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String,
    val language: String,
    val properties: Map<String, Any>,
    val sessionProperties: Map<String, Any>,
    val createdInBackground: Boolean,
    val timestamp: Date,
    val ntpTimestamp: Date?,
) {
    /**
     * properties and sessionProperties stay under separate keys and are never merged.
     * createdInBackground is sent as given.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "sessionId" to sessionId,
            "deviceId" to deviceId,
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "systemVersion" to systemVersion,
            "appVersion" to appVersion,
            "buildNumber" to buildNumber,
            "sdkVersion" to sdkVersion,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "properties" to properties,
            "sessionProperties" to sessionProperties,
            "createdInBackground" to createdInBackground,
            "timestamp" to timestamp,
            "ntpTimestamp" to ntpTimestamp,
        )
    )
}

/**
 * Body of the v3/session/{id} request that sends a changed session.
 */
data class SessionSnapshotRequest(
    val sessionId: UUID,
    val userId: String?,
    val geoPoint: GeoPoint?,
    val sessionProperties: Map<String, Any>,
    val timestamp: Date,
    val ntpTimestamp: Date?,
) {
    /**
     * Carries only the session id, user, location, session properties and the two timestamps. No
     * device fields are included.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "sessionId" to sessionId,
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "sessionProperties" to sessionProperties,
            "timestamp" to timestamp,
            "ntpTimestamp" to ntpTimestamp,
        )
    )
}

/**
 * Body of the v3/session/{id}/close request.
 */
data class CloseRequest(val sessionId: UUID, val timestamp: Date, val ntpTimestamp: Date?) {
    /**
     * The smallest body: the session id and the two timestamps.
     */
    fun toMap(): Map<String, Any> =
        sanitize(mapOf("sessionId" to sessionId, "timestamp" to timestamp, "ntpTimestamp" to ntpTimestamp))
}
