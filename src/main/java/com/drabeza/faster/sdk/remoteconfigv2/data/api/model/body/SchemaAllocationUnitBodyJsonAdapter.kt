/*
 * Converts SchemaAllocationUnitBody to and from JSON with Moshi. fromJson reads the userId and
 * deviceId members into locals and records in a bit mask which of them appeared. It then builds
 * the object through the default-argument constructor, which is found by reflection once and
 * cached, so absent members take their declared defaults. toJson writes both members in a fixed
 * order.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class SchemaAllocationUnitBodyJsonAdapter(moshi: Moshi) :
  JsonAdapter<SchemaAllocationUnitBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("userId",
      "deviceId")

  /**
   * One nullable String adapter serves both fields; the name passed is used in its error messages.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  @Volatile
  private var constructorRef: Constructor<SchemaAllocationUnitBody>? = null

  /**
   * Capacity 46 is the exact length: 21 for the prefix, 24 for the class name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("SchemaAllocationUnitBody").append(')')
  }

  override fun fromJson(reader: JsonReader): SchemaAllocationUnitBody {
    // All bits set means every parameter takes its default, and each member read clears its bit.
    // For {"deviceId":"d"} the mask ends as 0xfffffffd, so bit 0 stays set and userId gets its
    // default null.
    var mask0 = -1
    var userId: String? = null
    var deviceId: String? = null
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          -1 -> {
              // Unknown names are skipped together with their value.
              reader.skipName()
              reader.skipValue()
          }
          0 -> {
            userId = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            deviceId = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
        }
      }
      reader.endObject()
        val localConstructor: Constructor<SchemaAllocationUnitBody> = this.constructorRef ?:
            SchemaAllocationUnitBody::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
        return localConstructor.newInstance(
              userId,
              deviceId,
            mask0,
          null
        )
  }

  override fun toJson(writer: JsonWriter, value: SchemaAllocationUnitBody?) {
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.beginObject()
      writer.name("userId")
      stringAdapter.toJson(writer, value.userId)
      writer.name("deviceId")
      stringAdapter.toJson(writer, value.deviceId)
      writer.endObject()
  }
}
