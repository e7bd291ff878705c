/*
 * Serializes SchemaFetchBody to JSON and back with Moshi. The nested context and allocationUnit
 * objects go to adapters that the Moshi instance resolves for their classes, and schemas goes to a
 * List<String> adapter. fromJson uses a three-bit mask, one bit per member, cleared as each member
 * is read and then passed to the cached default-argument constructor.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class SchemaFetchBodyJsonAdapter(moshi: Moshi) : JsonAdapter<SchemaFetchBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("context", "allocationUnit", "schemas")

  /**
   * Resolved from moshi when the adapter is built, so nested context objects are encoded by
   * whatever adapter it holds for SchemaContextBody.
   */
  private val contextAdapter: JsonAdapter<SchemaContextBody?> = moshi.adapter(SchemaContextBody::class.java,
      emptySet(), "context")

  private val allocationUnitAdapter: JsonAdapter<SchemaAllocationUnitBody?> =
      moshi.adapter(SchemaAllocationUnitBody::class.java, emptySet(), "allocationUnit")

  private val schemasAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      String::class.java), emptySet(), "schemas")

  @Volatile
  private var constructorRef: Constructor<SchemaFetchBody>? = null

  /**
   * 37 is the exact length: 21 for the prefix, 15 for the class name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SchemaFetchBody").append(')')
  }

  override fun fromJson(reader: JsonReader): SchemaFetchBody {
    var mask0 = -1
    var context: SchemaContextBody? = null
    var allocationUnit: SchemaAllocationUnitBody? = null
    var schemas: List<String>? = null
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          -1 -> {
              reader.skipName()
              reader.skipValue()
          }
          0 -> {
            context = contextAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            allocationUnit = allocationUnitAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
          2 -> {
            // An explicit null clears the bit and keeps null, while an absent schemas keeps bit 2
            // set and gets the null default, so both cases yield null.
            schemas = schemasAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
          }
        }
      }
      reader.endObject()
        val localConstructor: Constructor<SchemaFetchBody> = this.constructorRef ?:
            SchemaFetchBody::class.java.getDeclaredConstructor(SchemaContextBody::class.java,
            SchemaAllocationUnitBody::class.java, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
              context,
              allocationUnit,
              schemas,
            mask0,
          null
        )
  }

  override fun toJson(writer: JsonWriter, value: SchemaFetchBody?) {
      // A null input throws; wrapping the adapter with nullSafe() handles a null top-level value.
      value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      writer.beginObject()
      writer.name("context")
      contextAdapter.toJson(writer, value.context)
      writer.name("allocationUnit")
      allocationUnitAdapter.toJson(writer, value.allocationUnit)
      writer.name("schemas")
      schemasAdapter.toJson(writer, value.schemas)
      writer.endObject()
  }
}
