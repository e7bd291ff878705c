/*
 * Holds one device's platform, system, app and identifier details plus a free-form properties map
 * as a JSON-serializable value, built from a Device by the secondary constructor. Most nullable
 * fields default to null and properties to an empty map, so JSON may omit them.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonClass
import app.analytics.model.Device

/**
 * Tells Moshi codegen to use the generated DeviceDataJsonAdapter for this class instead of
 * reflection.
 */
@JsonClass(generateAdapter = true)
data class DeviceData(
    val platform: String,

    val system: String,

    val systemVersion: String,

    val manufacturer: String? = null,

    val deviceModel: String? = null,

    val appVersion: String,

    val buildNumber: String?,

    val sdkVersion: String? = null,

    val vendorId: String? = null,

    val advertisingId: String? = null,

    val pushToken: String? = null,

    val cloudId: String? = null,

    val carrierId: String? = null,

    val timezone: String,

    val language: String,

    val properties: Map<String, Any> = emptyMap(),
) {
    /**
     * Copies all sixteen fields from the Device one to one with no conversion, so a field added to
     * either type must be mapped here too.
     */
    constructor(device: Device) : this(
        platform = device.platform,
        system = device.system,
        systemVersion = device.systemVersion,
        manufacturer = device.manufacturer,
        deviceModel = device.deviceModel,
        appVersion = device.appVersion,
        buildNumber = device.buildNumber,
        sdkVersion = device.sdkVersion,
        vendorId = device.vendorId,
        advertisingId = device.advertisingId,
        pushToken = device.pushToken,
        cloudId = device.cloudId,
        carrierId = device.carrierId,
        timezone = device.timezone,
        language = device.language,
        properties = device.properties,
    )
}
