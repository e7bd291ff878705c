/*
 * Reads and writes SchemaContextBody as JSON through Moshi. Each of the seven members is matched
 * by index against options, decoded by the adapter for its type, and clears one bit of a mask.
 * After the object ends, the cached default-argument constructor receives the locals plus the
 * mask, so missing members fall back to their declared defaults. toJson emits the members in the
 * same order as options.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class SchemaContextBodyJsonAdapter(moshi: Moshi) : JsonAdapter<SchemaContextBody>() {
  /**
   * The order of these names fixes the indexes that selectName returns and fromJson matches, so
   * reordering them means changing the branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("appVersion", "latitude", "longitude", "deviceModel",
      "manufacturer", "systemVersion", "custom")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "appVersion")
  /**
   * The boxed Double type lets latitude and longitude be null.
   */
  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(),
      "latitude")

  private val mapAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "custom")

  /**
   * Filled on the first fromJson call and reused afterwards; concurrent first calls may each look
   * it up, and volatile makes the stored reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<SchemaContextBody>? = null

  /**
   * 39 is the exact length: the 21-character prefix, the 17-character class name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SchemaContextBody").append(')')
  }

  override fun fromJson(reader: JsonReader): SchemaContextBody {
    // Bit i set means parameter i takes its default; bits 0 to 6 map to the seven members in
    // options order.
    var mask0 = -1
    var appVersion: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var deviceModel: String? = null
    var manufacturer: String? = null
    var systemVersion: String? = null
    var custom: Map<String, String>? = null
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          -1 -> {
              reader.skipName()
              reader.skipValue()
          }
          0 -> {
            appVersion = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            latitude = doubleAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
          2 -> {
            longitude = doubleAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
          }
          3 -> {
            deviceModel = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
          }
          4 -> {
            manufacturer = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffef.toInt()
          }
          5 -> {
            systemVersion = stringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
          }
          6 -> {
            // An explicit JSON null for custom is rejected because the property is non-null, while
            // an absent custom keeps bit 6 set and gets the empty-map default.
            custom = mapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("custom",
                "custom", reader)
            mask0 = mask0 and 0xffffffbf.toInt()
          }
        }
      }
      reader.endObject()
        // The parameter types mirror the class's properties, followed by the int mask and the
        // marker, so any change to the properties must be repeated here.
        val localConstructor: Constructor<SchemaContextBody> = this.constructorRef ?:
            SchemaContextBody::class.java.getDeclaredConstructor(String::class.java,
            Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
            String::class.java, String::class.java, Map::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // For example, JSON with only latitude and custom ends with mask 0xffffffbd, so the other
        // five members take their null defaults.
        return localConstructor.newInstance(
              appVersion,
              latitude,
              longitude,
              deviceModel,
              manufacturer,
              systemVersion,
              custom,
            mask0,
          null
        )
  }

  override fun toJson(writer: JsonWriter, value: SchemaContextBody?) {
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.beginObject()
      writer.name("appVersion")
      stringAdapter.toJson(writer, value.appVersion)
      writer.name("latitude")
      doubleAdapter.toJson(writer, value.latitude)
      writer.name("longitude")
      doubleAdapter.toJson(writer, value.longitude)
      writer.name("deviceModel")
      stringAdapter.toJson(writer, value.deviceModel)
      writer.name("manufacturer")
      stringAdapter.toJson(writer, value.manufacturer)
      writer.name("systemVersion")
      stringAdapter.toJson(writer, value.systemVersion)
      writer.name("custom")
      mapAdapter.toJson(writer, value.custom)
      writer.endObject()
  }
}
