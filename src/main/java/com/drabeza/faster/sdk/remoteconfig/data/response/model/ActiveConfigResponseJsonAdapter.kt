/*
 * Maps a JSON object to ActiveConfigResponse and back with Moshi. It passes the "data" array to a
 * list-of-strings adapter and ignores all other keys when reading.
 */
package com.drabeza.faster.sdk.remoteconfig.data.response.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
internal class ActiveConfigResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActiveConfigResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val dataAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java), emptySet(), "data")

  override fun fromJson(reader: JsonReader): ActiveConfigResponse {
    var data_: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Index 0 is "data"; an explicit null fails with unexpectedNull, and a later duplicate key
        // replaces the earlier list.
        0 -> data_ = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value are skipped, so the reader lands on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reaching the end without a "data" key throws missingProperty, so an empty object is rejected
    // while an empty array is accepted.
    return ActiveConfigResponse(
        data = data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ActiveConfigResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value.data)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("ActiveConfigResponse").append(')')
  }
}
