/*
 * Moshi adapter that turns a JSON object with a required nested map under "data" and an optional
 * string "fetchedAt" into SchemaDataResponse, and writes it back. fromJson matches each name
 * against the options table and sends its value to a per-field delegate adapter; unknown names are
 * skipped. toJson writes both fields in a fixed order through the same delegates.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SchemaDataResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SchemaDataResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data", "fetchedAt")

  /**
   * Reads a map of string keys to maps of string keys to arbitrary values, so each entry under
   * "data" must itself be a JSON object.
   */
  private val dataAdapter: JsonAdapter<Map<String, Map<String, Any>>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)),
      emptySet(), "data")

  private val fetchedAtAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fetchedAt")

  override fun fromJson(reader: JsonReader): SchemaDataResponse {
    var data: Map<String, Map<String, Any>>? = null
    var fetchedAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for "data" fails here, and the error names its JSON path. If a key
        // repeats, the later value overwrites the earlier one.
        0 -> data = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data", "data",
            reader)
        1 -> fetchedAt = fetchedAtAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "data" throws. A missing or null "fetchedAt" is passed on as null.
    return SchemaDataResponse(
        data ?: throw Util.missingProperty("data", "data", reader),
        fetchedAt
    )
  }

  override fun toJson(writer: JsonWriter, value: SchemaDataResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value.data)
    writer.name("fetchedAt")
    fetchedAtAdapter.toJson(writer, value.fetchedAt)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SchemaDataResponse").append(')')
    }

}
