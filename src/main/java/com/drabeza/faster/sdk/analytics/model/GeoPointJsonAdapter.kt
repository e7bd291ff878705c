/*
 * Converts GeoPoint values to and from a JSON object with the keys latitude and longitude, reading
 * and writing both as primitive doubles through one shared Moshi adapter. Reading ignores unknown
 * keys and rejects null or missing coordinates. Writing rejects a null GeoPoint.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GeoPointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeoPoint>() {
    /**
     * selectName returns the index of a key in this list, so 0 means latitude and 1 means
     * longitude. This order must match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("latitude", "longitude")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
        emptySet(), "latitude")

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("GeoPoint").append(')') }

    override fun fromJson(reader: JsonReader): GeoPoint {
        var latitude: Double? = null
        var longitude: Double? = null
        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "latitude", "latitude", reader)
                1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "longitude", "longitude", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys throw here, after the whole object has been read. An explicit JSON null has
        // already thrown inside the loop.
        return GeoPoint(
            latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
            longitude ?: throw Util.missingProperty("longitude", "longitude", reader)
        )
    }

    override fun toJson(writer: JsonWriter, `value_`: GeoPoint?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, `value_`.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, `value_`.longitude)
        writer.endObject()
    }
}
