/*
 * Converts between JSON and EnvironmentVariablesResponse with Moshi. fromJson reads one object,
 * passes the "data" value to a string-to-string map adapter and skips every other key; toJson
 * writes an object whose only field is "data".
 */
package com.drabeza.faster.sdk.environmentvariables.infrastructure.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class EnvironmentVariablesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EnvironmentVariablesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val dataAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java), emptySet(), "data")

  override fun fromJson(reader: JsonReader): EnvironmentVariablesResponse {
    var data_: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for "data" and -1 for any other name; if "data" appears twice, the
      // later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> data_ = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "data" key raises missingProperty and an explicit null raises unexpectedNull
    // above, so the result never holds a null map.
    return EnvironmentVariablesResponse(
        data = data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: EnvironmentVariablesResponse?) {
    // Null values are rejected here; they can only be written through a nullSafe wrapper.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value.data)
    writer.endObject()
  }

  override fun toString(): String = buildString(50) {
    append("GeneratedJsonAdapter(").append("EnvironmentVariablesResponse").append(')')
  }
}
