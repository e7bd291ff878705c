/*
 * Moshi adapter that maps a flat JSON object of twelve optional fields to SchemaResponse and back:
 * one map of arbitrary values and eleven strings. Both directions depend on the options table and
 * the when branches sharing one index order, so index 0 is "schemaName" and index 11 is
 * "fetchedAt". One nullable string delegate serves all eleven string fields, and a second delegate
 * handles the map. No field is required, so a missing or null field just stays null. toJson writes
 * every field in the same order.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SchemaResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SchemaResponse>() {
  /**
   * The position of each name here is the branch number used in fromJson. Reordering this list
   * without changing the branches would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("schemaName", "schemaValues",
      "conditionId", "conditionName", "variantId", "variantName", "experimentId", "experimentName",
      "allocationUnit", "allocationType", "updatedAt", "fetchedAt")

  /**
   * This delegate is shared by every string field below, not only "schemaName".
   */
  private val schemaNameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "schemaName")

  /**
   * Values keep the types Moshi's default object handling gives them; for example, JSON numbers
   * become Double.
   */
  private val schemaValuesAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "schemaValues")

  override fun fromJson(reader: JsonReader): SchemaResponse {
    var schemaName: String? = null
    var schemaValues: Map<String, Any>? = null
    var conditionId: String? = null
    var conditionName: String? = null
    var variantId: String? = null
    var variantName: String? = null
    var experimentId: String? = null
    var experimentName: String? = null
    var allocationUnit: String? = null
    var allocationType: String? = null
    var updatedAt: String? = null
    var fetchedAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Example: {"variantId":"v1","extra":1} sets only variantId (branch 4) and skips "extra"
      // through branch -1. Every other local stays null.
      when (reader.selectName(options)) {
        0 -> schemaName = schemaNameAdapter.fromJson(reader)
        1 -> schemaValues = schemaValuesAdapter.fromJson(reader)
        2 -> conditionId = schemaNameAdapter.fromJson(reader)
        3 -> conditionName = schemaNameAdapter.fromJson(reader)
        4 -> variantId = schemaNameAdapter.fromJson(reader)
        5 -> variantName = schemaNameAdapter.fromJson(reader)
        6 -> experimentId = schemaNameAdapter.fromJson(reader)
        7 -> experimentName = schemaNameAdapter.fromJson(reader)
        8 -> allocationUnit = schemaNameAdapter.fromJson(reader)
        9 -> allocationType = schemaNameAdapter.fromJson(reader)
        10 -> updatedAt = schemaNameAdapter.fromJson(reader)
        11 -> fetchedAt = schemaNameAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The arguments are positional, so this order must follow the parameter order of
    // SchemaResponse's constructor.
    return SchemaResponse(
        schemaName,
        schemaValues,
        conditionId,
        conditionName,
        variantId,
        variantName,
        experimentId,
        experimentName,
        allocationUnit,
        allocationType,
        updatedAt,
        fetchedAt
    )
  }

  override fun toJson(writer: JsonWriter, value: SchemaResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("schemaName")
    // Null fields are passed on as null. Whether the name and null pair is emitted depends on the
    // writer's serializeNulls setting.
    schemaNameAdapter.toJson(writer, value.schemaName)
    writer.name("schemaValues")
    schemaValuesAdapter.toJson(writer, value.schemaValues)
    writer.name("conditionId")
    schemaNameAdapter.toJson(writer, value.conditionId)
    writer.name("conditionName")
    schemaNameAdapter.toJson(writer, value.conditionName)
    writer.name("variantId")
    schemaNameAdapter.toJson(writer, value.variantId)
    writer.name("variantName")
    schemaNameAdapter.toJson(writer, value.variantName)
    writer.name("experimentId")
    schemaNameAdapter.toJson(writer, value.experimentId)
    writer.name("experimentName")
    schemaNameAdapter.toJson(writer, value.experimentName)
    writer.name("allocationUnit")
    schemaNameAdapter.toJson(writer, value.allocationUnit)
    writer.name("allocationType")
    schemaNameAdapter.toJson(writer, value.allocationType)
    writer.name("updatedAt")
    schemaNameAdapter.toJson(writer, value.updatedAt)
    writer.name("fetchedAt")
    schemaNameAdapter.toJson(writer, value.fetchedAt)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SchemaResponse").append(')')
    }
}
