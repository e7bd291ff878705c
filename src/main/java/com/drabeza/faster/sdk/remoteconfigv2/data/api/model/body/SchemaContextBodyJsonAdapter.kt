package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import j.q.a.h_2
import j.q.a.m_2
import j.q.a.s_2
import j.q.a.v_2
import j.q.a.y
import j.q.a.z.b

import java.lang.reflect.Constructor

internal class SchemaContextBodyJsonAdapter(moshi: v_2) : h_2<SchemaContextBody>() {
  private val options: m_2.a = m_2.a.a("appVersion", "latitude", "longitude", "deviceModel",
      "manufacturer", "systemVersion", "custom")

  private val stringAdapter: h_2<String?> = moshi.f(String::class.java, emptySet(), "appVersion")
  private val doubleAdapter: h_2<Double?> = moshi.f(Double::class.javaObjectType, emptySet(),
      "latitude")

  private val mapAdapter: h_2<Map<String, String>> = moshi.f(y.j(Map::class.java,
      String::class.java, String::class.java), emptySet(), "custom")

  @Volatile
  private var constructorRef: Constructor<SchemaContextBody>? = null

  /**
   * Capacity 39 is 21 for "GeneratedJsonAdapter(" plus 17 for the name plus 1 for ')'.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SchemaContextBody").append(')')
  }

  override fun a(reader: m_2): SchemaContextBody {
    // Bits 0 to 6 follow constructor order. A set bit passes that parameter's default. For
    // example, reading only custom leaves 0xffffffbf, so the other six take their defaults.
    var mask0 = -1
    var appVersion: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var deviceModel: String? = null
    var manufacturer: String? = null
    var systemVersion: String? = null
    var custom: Map<String, String>? = null
      reader.b()
      while (reader.t()) {
        when (reader.p0(options)) {
          -1 -> {
              reader.z0()
              reader.D0()
          }
          0 -> {
            appVersion = stringAdapter.a(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          // Latitude and longitude use the boxed Double adapter, so a JSON null is accepted.
          1 -> {
            latitude = doubleAdapter.a(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
          2 -> {
            longitude = doubleAdapter.a(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
          }
          3 -> {
            deviceModel = stringAdapter.a(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
          }
          4 -> {
            manufacturer = stringAdapter.a(reader)
            mask0 = mask0 and 0xffffffef.toInt()
          }
          5 -> {
            systemVersion = stringAdapter.a(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
          }
          // Custom must not be null. An explicit null fails parsing instead of falling back to the
          // empty map.
          6 -> {
            custom = mapAdapter.a(reader) ?: throw b.u("custom",
                "custom", reader)
            // Bit 6 is cleared. If custom is omitted, the bit stays set and the empty-map default
            // applies.
            mask0 = mask0 and 0xffffffbf.toInt()
          }
        }
      }
      reader.h()
        // The synthetic default constructor takes the seven fields, the Int mask and one extra
        // parameter, passed null. It is cached after the first lookup.
        val localConstructor: Constructor<SchemaContextBody> = this.constructorRef ?:
            SchemaContextBody::class.java.getDeclaredConstructor(String::class.java,
            Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
            String::class.java, String::class.java, Map::class.java, Int::class.javaPrimitiveType,
            b.c).also { this.constructorRef = it }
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

  override fun g(writer: s_2, value: SchemaContextBody?) {
      // A null body is rejected. Every key is written, including custom.
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.b()
      writer.u("appVersion")
      stringAdapter.g(writer, value.appVersion)
      writer.u("latitude")
      doubleAdapter.g(writer, value.latitude)
      writer.u("longitude")
      doubleAdapter.g(writer, value.longitude)
      writer.u("deviceModel")
      stringAdapter.g(writer, value.deviceModel)
      writer.u("manufacturer")
      stringAdapter.g(writer, value.manufacturer)
      writer.u("systemVersion")
      stringAdapter.g(writer, value.systemVersion)
      writer.u("custom")
      mapAdapter.g(writer, value.custom)
      writer.t()
  }
}
