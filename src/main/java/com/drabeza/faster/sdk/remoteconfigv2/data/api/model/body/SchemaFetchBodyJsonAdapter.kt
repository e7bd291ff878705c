package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import j.q.a.h_2
import j.q.a.m_2
import j.q.a.s_2
import j.q.a.v_2
import j.q.a.y
import j.q.a.z.b

import java.lang.reflect.Constructor

internal class SchemaFetchBodyJsonAdapter(moshi: v_2) : h_2<SchemaFetchBody>() {
  private val options: m_2.a = m_2.a.a("context", "allocationUnit", "schemas")

  private val contextAdapter: h_2<SchemaContextBody?> = moshi.f(SchemaContextBody::class.java,
      emptySet(), "context")

  private val allocationUnitAdapter: h_2<SchemaAllocationUnitBody?> =
      moshi.f(SchemaAllocationUnitBody::class.java, emptySet(), "allocationUnit")

  private val schemasAdapter: h_2<List<String>?> = moshi.f(y.j(List::class.java,
      String::class.java), emptySet(), "schemas")

  @Volatile
  private var constructorRef: Constructor<SchemaFetchBody>? = null

  /**
   * Capacity 37 is 21 for "GeneratedJsonAdapter(" plus 15 for the name plus 1 for ')'.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SchemaFetchBody").append(')')
  }

  override fun a(reader: m_2): SchemaFetchBody {
    // Bits 0 to 2 track context, allocationUnit and schemas. A key that appears twice keeps its
    // last value, and its bit stays cleared.
    var mask0 = -1
    var context: SchemaContextBody? = null
    var allocationUnit: SchemaAllocationUnitBody? = null
    var schemas: List<String>? = null
      reader.b()
      while (reader.t()) {
        when (reader.p0(options)) {
          -1 -> {
              reader.z0()
              reader.D0()
          }
          0 -> {
            // Nested bodies are read by their own adapters, as obtained from the moshi instance.
            context = contextAdapter.a(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            allocationUnit = allocationUnitAdapter.a(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
          2 -> {
            schemas = schemasAdapter.a(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
          }
        }
      }
      reader.h()
        // The parameter types must match the declared order. A mismatch fails the lookup at
        // runtime.
        val localConstructor: Constructor<SchemaFetchBody> = this.constructorRef ?:
            SchemaFetchBody::class.java.getDeclaredConstructor(SchemaContextBody::class.java,
            SchemaAllocationUnitBody::class.java, List::class.java, Int::class.javaPrimitiveType,
            b.c).also { this.constructorRef = it }
        return localConstructor.newInstance(
              context,
              allocationUnit,
              schemas,
            mask0,
          null
        )
  }

  override fun g(writer: s_2, value: SchemaFetchBody?) {
      // A null body is rejected. The three keys are written in constructor order.
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.b()
      writer.u("context")
      contextAdapter.g(writer, value.context)
      writer.u("allocationUnit")
      allocationUnitAdapter.g(writer, value.allocationUnit)
      writer.u("schemas")
      schemasAdapter.g(writer, value.schemas)
      writer.t()
  }
}
