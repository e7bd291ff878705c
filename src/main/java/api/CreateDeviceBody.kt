/*
 * Carries the fields of a device registration together with its first session, and turns them into
 * a map for sending. Each property becomes an entry under its own name. geoPoint becomes a nested
 * latitude and longitude map, and the whole map goes through sanitize to give Map<String, Any>.
 */
package api

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import common.sanitize
import java.util.Date
import java.util.UUID

/**
 * Body of the v3/device request that registers a device together with its first session.
 */
data class CreateDeviceBody(
    val deviceId: UUID,
    val sessionId: UUID,
    val sessionUserId: String?,
    val track: Boolean,
    val deviceOs: String,
    val deviceOsVersion: String,
    val deviceOsBuildVersion: String,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val appVersion: String,
    val sdkVersion: String?,
    val deviceVendorId: String?,
    val deviceMarketingId: String?,
    val firebaseToken: String?,
    val cloudId: String?,
    val networkOperator: String?,
    val deviceTimezone: String,
    val deviceLanguage: String,
    val geoPoint: GeoPoint?,
    val currentUserDeviceProperties: Map<String, Any>,
    val currentSessionDeviceProperties: Map<String, Any>,
    val startedInBackground: Boolean,
    val deviceDate: Date,
    val ntpServiceElapsedDate: Date?,
) {
    /**
     * The keys are the field names the request carries, so renaming a property does not change the
     * output. Nullable fields such as sessionUserId, geoPoint and ntpServiceElapsedDate go into
     * the map as null before sanitize. UUID and Date values stay objects in the map.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "deviceId" to deviceId,
            "sessionId" to sessionId,
            "sessionUserId" to sessionUserId,
            "track" to track,
            "deviceOs" to deviceOs,
            "deviceOsVersion" to deviceOsVersion,
            "deviceOsBuildVersion" to deviceOsBuildVersion,
            "deviceManufacturer" to deviceManufacturer,
            "deviceModel" to deviceModel,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "deviceVendorId" to deviceVendorId,
            "deviceMarketingId" to deviceMarketingId,
            "firebaseToken" to firebaseToken,
            "cloudId" to cloudId,
            "networkOperator" to networkOperator,
            "deviceTimezone" to deviceTimezone,
            "deviceLanguage" to deviceLanguage,
            "geoPoint" to geoPoint?.toMap(),
            "currentUserDeviceProperties" to currentUserDeviceProperties,
            "currentSessionDeviceProperties" to currentSessionDeviceProperties,
            "startedInBackground" to startedInBackground,
            "deviceDate" to deviceDate,
            "ntpServiceElapsedDate" to ntpServiceElapsedDate,
        )
    )
}

/**
 * The session request bodies use this too. For example, GeoPoint(52.5, 13.4) gives {latitude=52.5,
 * longitude=13.4}.
 */
internal fun GeoPoint.toMap() = mapOf("latitude" to latitude, "longitude" to longitude)
