/*
 * Converts DeviceData to and from JSON objects for Moshi. fromJson reads each key into a local
 * variable by its position in options, records in mask which defaulted parameters appeared, and
 * builds the object with the primary constructor when all of them did, otherwise with Kotlin's
 * synthetic defaults constructor found by reflection. toJson writes all sixteen keys in a fixed
 * order through the three delegate adapters, which are resolved once from the Moshi instance when
 * the adapter is constructed.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Moshi adapter for [DeviceData].
 */
class DeviceDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceData>() {
    /**
     * The index of each name here is the branch number selectName returns in fromJson and also the
     * DeviceData parameter position. Reordering one without the other sends values to the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "platform",
        "system",
        "systemVersion",
        "manufacturer",
        "deviceModel",
        "appVersion",
        "buildNumber",
        "sdkVersion",
        "vendorId",
        "advertisingId",
        "pushToken",
        "cloudId",
        "carrierId",
        "timezone",
        "language",
        "properties",
    )

    /**
     * Serves the non-null String properties; a JSON null read through it yields null, which
     * fromJson turns into an unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "platform")

    /**
     * Same String type as stringAdapter, used for nullable properties whose JSON null is kept as
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "manufacturer")

    /**
     * Reads properties as a Map of String to Any, so nested values come back as Moshi's untyped
     * JSON representations.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Any::class.java,
            ),
            emptySet(),
            "properties",
        )

    /**
     * Cached reflected defaults constructor; Volatile makes a stored reference visible to other
     * threads, and concurrent first calls may each perform the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceData>? = null

    override fun fromJson(reader: JsonReader): DeviceData {
        // Every property starts as null so that a missing required key can be detected after the
        // loop.
        var platform: String? = null
        var system: String? = null
        var systemVersion: String? = null
        var manufacturer: String? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var buildNumber: String? = null
        var sdkVersion: String? = null
        var vendorId: String? = null
        var advertisingId: String? = null
        var pushToken: String? = null
        var cloudId: String? = null
        var carrierId: String? = null
        var timezone: String? = null
        var language: String? = null
        var properties: Map<String, Any>? = null
        // Starts with all 32 bits set. Reading a defaulted parameter's key clears the bit at that
        // parameter's index, and a bit still set tells the synthetic constructor to use that
        // parameter's default.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // JSON are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a required String fails here with unexpectedNull, while an
                // absent key is reported only after the loop by missingProperty. A repeated key
                // overwrites the earlier value.
                0 -> platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "platform",
                    "platform",
                    reader,
                )
                1 -> system = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "system",
                    "system",
                    reader,
                )
                2 -> systemVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "systemVersion",
                    "systemVersion",
                    reader,
                )
                3 -> {
                    // manufacturer is parameter 3, so bit 0x8 (1 shl 3) is cleared; an explicit
                    // JSON null also clears it, passing null rather than the default.
                    manufacturer = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000008.inv()
                }
                4 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }
                5 -> appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "appVersion",
                    "appVersion",
                    reader,
                )
                // buildNumber is nullable but has no default, so no bit is cleared and an absent
                // key leaves it null.
                6 -> buildNumber = nullableStringAdapter.fromJson(reader)
                7 -> {
                    sdkVersion = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000080.inv()
                }
                8 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000100.inv()
                }
                9 -> {
                    advertisingId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000200.inv()
                }
                10 -> {
                    pushToken = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000400.inv()
                }
                11 -> {
                    cloudId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000800.inv()
                }
                12 -> {
                    carrierId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00001000.inv()
                }
                13 -> timezone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "timezone",
                    "timezone",
                    reader,
                )
                14 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "language",
                    "language",
                    reader,
                )
                15 -> {
                    // Unlike the other defaulted fields, properties rejects an explicit JSON null.
                    properties = mapAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "properties",
                        "properties",
                        reader,
                    )
                    // properties is parameter 15, so 0x8000 (1 shl 15) is cleared.
                    mask = mask and 0x00008000.inv()
                }
            }
        }
        reader.endObject()

        // Every parameter with a default value was present in the JSON.
        if (mask == -40857) {
            // Bits 3, 4, 7 to 12 and 15 sum to 40856, and -1 minus 40856 is -40857. Reaching here
            // means properties is non-null and no reflection is needed.
            return DeviceData(
                platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
                system = system ?: throw Util.missingProperty("system", "system", reader),
                systemVersion = systemVersion ?: throw Util.missingProperty(
                    "systemVersion",
                    "systemVersion",
                    reader,
                ),
                manufacturer = manufacturer,
                deviceModel = deviceModel,
                appVersion = appVersion ?: throw Util.missingProperty(
                    "appVersion",
                    "appVersion",
                    reader,
                ),
                buildNumber = buildNumber,
                sdkVersion = sdkVersion,
                vendorId = vendorId,
                advertisingId = advertisingId,
                pushToken = pushToken,
                cloudId = cloudId,
                carrierId = carrierId,
                timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
                language = language ?: throw Util.missingProperty("language", "language", reader),
                properties = properties as Map<String, Any>,
            )
        }

        // The lookup signature is the sixteen property types followed by the Int mask and the
        // DefaultConstructorMarker that Kotlin appends to constructors with default arguments.
        val constructor = constructorRef ?: DeviceData::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Map::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        // Parameters whose mask bit is still set get their defaults, so a null passed for an
        // absent key becomes null or emptyMap; the trailing null fills the marker slot. Example:
        // if only properties is absent, bit 15 stays set, mask is -40857 + 32768 = -8089, and
        // properties falls back to emptyMap.
        return constructor.newInstance(
            platform ?: throw Util.missingProperty("platform", "platform", reader),
            system ?: throw Util.missingProperty("system", "system", reader),
            systemVersion ?: throw Util.missingProperty("systemVersion", "systemVersion", reader),
            manufacturer,
            deviceModel,
            appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
            buildNumber,
            sdkVersion,
            vendorId,
            advertisingId,
            pushToken,
            cloudId,
            carrierId,
            timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
            language ?: throw Util.missingProperty("language", "language", reader),
            properties,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceData?) {
        // Rejects a null DeviceData instead of writing a JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in the same order as the options list, with each nullable value handed
        // to nullableStringAdapter as it is.
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("system")
        stringAdapter.toJson(writer, value.system)
        writer.name("systemVersion")
        stringAdapter.toJson(writer, value.systemVersion)
        writer.name("manufacturer")
        nullableStringAdapter.toJson(writer, value.manufacturer)
        writer.name("deviceModel")
        nullableStringAdapter.toJson(writer, value.deviceModel)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("buildNumber")
        nullableStringAdapter.toJson(writer, value.buildNumber)
        writer.name("sdkVersion")
        nullableStringAdapter.toJson(writer, value.sdkVersion)
        writer.name("vendorId")
        nullableStringAdapter.toJson(writer, value.vendorId)
        writer.name("advertisingId")
        nullableStringAdapter.toJson(writer, value.advertisingId)
        writer.name("pushToken")
        nullableStringAdapter.toJson(writer, value.pushToken)
        writer.name("cloudId")
        nullableStringAdapter.toJson(writer, value.cloudId)
        writer.name("carrierId")
        nullableStringAdapter.toJson(writer, value.carrierId)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("properties")
        mapAdapter.toJson(writer, value.properties)
        writer.endObject()
    }

    /**
     * Debugging label only; the capacity of 32 just presizes the builder.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(")
        append("DeviceData")
        append(')')
    }
}
