/*
 * Carries the device fields sent when a registered device changes, and turns them into a map.
 * Unlike the creation body, it has no session fields. All device properties go under the single
 * properties key.
 */
package api

import common.sanitize
import java.util.Date
import java.util.UUID

/**
 * Body of the v3/device/{id} request that sends a changed device.
 */
data class UpdateDeviceBody(
    val deviceId: UUID,
    val deviceOsVersion: String,
    val deviceAppVersion: String,
    val deviceSdkVersion: String?,
    val firebaseToken: String?,
    val cloudId: String?,
    val networkOperator: String?,
    val deviceTimezone: String,
    val deviceLanguage: String,
    val deviceOs: String,
    val deviceOsName: String,
    val deviceVendorId: String?,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val properties: Map<String, Any>,
    val deviceDate: Date,
    val ntpServiceElapsedDate: Date?,
) {
    /**
     * The keys are the request's field names. The nullable SDK version, tokens, operator, vendor,
     * manufacturer, model and NTP date go in as null, and sanitize then gives Map<String, Any>.
     * The UUID and the Dates stay objects.
     */
    fun toMap(): Map<String, Any> = sanitize(
        mapOf(
            "deviceId" to deviceId,
            "deviceOsVersion" to deviceOsVersion,
            "deviceAppVersion" to deviceAppVersion,
            "deviceSdkVersion" to deviceSdkVersion,
            "firebaseToken" to firebaseToken,
            "cloudId" to cloudId,
            "networkOperator" to networkOperator,
            "deviceTimezone" to deviceTimezone,
            "deviceLanguage" to deviceLanguage,
            "deviceOs" to deviceOs,
            "deviceOsName" to deviceOsName,
            "deviceVendorId" to deviceVendorId,
            "deviceManufacturer" to deviceManufacturer,
            "deviceModel" to deviceModel,
            "properties" to properties,
            "deviceDate" to deviceDate,
            "ntpServiceElapsedDate" to ntpServiceElapsedDate,
        )
    )
}
