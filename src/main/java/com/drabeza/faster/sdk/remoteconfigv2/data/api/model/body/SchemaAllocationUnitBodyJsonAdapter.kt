package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import j.q.a.h_2
import j.q.a.m_2
import j.q.a.s_2
import j.q.a.v_2
import j.q.a.z.b

import java.lang.reflect.Constructor

internal class SchemaAllocationUnitBodyJsonAdapter(moshi: v_2) :
  h_2<SchemaAllocationUnitBody>() {
  private val options: m_2.a = m_2.a.a("userId",
      "deviceId")

  private val stringAdapter: h_2<String?> = moshi.f(String::class.java, emptySet(),
      "userId")

  @Volatile
  private var constructorRef: Constructor<SchemaAllocationUnitBody>? = null

  /**
   * Capacity 46 is exactly 21 for "GeneratedJsonAdapter(" plus 24 for the name plus 1 for ')'.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("SchemaAllocationUnitBody").append(')')
  }

  override fun a(reader: m_2): SchemaAllocationUnitBody {
    // Each set bit marks a parameter that falls back to its Kotlin default. Reading a field clears
    // its bit.
    var mask0 = -1
    var userId: String? = null
    var deviceId: String? = null
      reader.b()
      while (reader.t()) {
        when (reader.p0(options)) {
          -1 -> {
              reader.z0()
              reader.D0()
          }
          0 -> {
            userId = stringAdapter.a(reader)
            // Clears bit 0. If only deviceId is read, the mask ends as 0xfffffffd and userId takes
            // its default.
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            deviceId = stringAdapter.a(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
        }
      }
      reader.h()
        // Looked up once and cached. Two threads may both look it up, and each stores an
        // equivalent constructor.
        val localConstructor: Constructor<SchemaAllocationUnitBody> = this.constructorRef ?:
            SchemaAllocationUnitBody::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, b.c).also {
          this.constructorRef = it
        }
        return localConstructor.newInstance(
              userId,
              deviceId,
            mask0,
          null
        )
  }

  override fun g(writer: s_2, value: SchemaAllocationUnitBody?) {
      // Nullable values must be wrapped by the caller. Both keys are always written, in a fixed
      // order.
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.b()
      writer.u("userId")
      stringAdapter.g(writer, value.userId)
      writer.u("deviceId")
      stringAdapter.g(writer, value.deviceId)
      writer.t()
  }
}
