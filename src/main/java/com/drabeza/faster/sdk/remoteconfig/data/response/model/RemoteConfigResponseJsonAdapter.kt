/*
 * Reads and writes RemoteConfigResponse JSON with Moshi. fromJson collects data, timestamp and
 * hash by name in any order, skips unknown names, and builds the object only after the closing
 * brace; all three fields are required and must not be null. The data list goes through a delegate
 * adapter for a List of ConfigResponse, so each element is read by the adapter Moshi supplies for
 * that type. toJson writes the three fields in a fixed order.
 */
package com.drabeza.faster.sdk.remoteconfig.data.response.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class RemoteConfigResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteConfigResponse>() {
    /**
     * Indexes 0, 1 and 2 match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "timestamp", "hash")

    private val dataAdapter: JsonAdapter<List<ConfigResponse>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ConfigResponse::class.java),
            emptySet(),
            "data",
        )

    /**
     * One adapter serves both timestamp and hash.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "timestamp")

    override fun fromJson(reader: JsonReader): RemoteConfigResponse {
        reader.beginObject()
        var data: List<ConfigResponse>? = null
        var timestamp: String? = null
        var hash: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // A null list, like a null timestamp or hash below, throws at once; a repeated
                // name overwrites the earlier value.
                0 ->
                    data = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "data_",
                        "data",
                        reader,
                    )

                1 ->
                    timestamp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp",
                        "timestamp",
                        reader,
                    )

                2 -> hash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "hash",
                        "hash",
                        reader,
                    )
            }
        }
        reader.endObject()
        // A field missing from the object throws here; there are no defaults, so the constructor
        // is called directly without a mask.
        return RemoteConfigResponse(
            data ?: throw Util.missingProperty("data_", "data", reader),
            timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            hash ?: throw Util.missingProperty("hash", "hash", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: RemoteConfigResponse?,
    ) {
        // Same null contract as the ConfigResponse adapter: callers must use nullSafe to write
        // null.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("data")
        dataAdapter.toJson(writer, value.data)
        writer.name("timestamp")
        stringAdapter.toJson(writer, value.timestamp)
        writer.name("hash")
        stringAdapter.toJson(writer, value.hash)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(RemoteConfigResponse)"
}
