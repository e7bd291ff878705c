/*
 * Converts between JSON objects and ConfigResponse values with Moshi. fromJson matches each name
 * against a fixed options table and reads the value with one of three delegate adapters. It also
 * records in a bit mask which of the four optional fields appeared. When all four appeared it
 * calls the ConfigResponse constructor directly; otherwise it passes the mask to the constructor
 * that fills in Kotlin defaults, which is found by reflection once and then cached. toJson writes
 * all nine fields in a fixed order.
 */
package com.drabeza.faster.sdk.remoteconfig.data.response.model

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress(names = ["DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "unused"])
public class ConfigResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConfigResponse>() {
  /**
   * The index order here is what selectName returns and what the when branches in fromJson switch
   * on, so reordering or inserting a name shifts every branch after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "key",
    "value",
    "conditionId",
    "timestamp",
    "fetchedAt",
    "conditionName",
    "allocationKey",
    "allocationId",
    "eventSampling"
  )

  /**
   * Shared by all five required string fields for both reading and writing; the callers turn an
   * explicit JSON null it yields into an error.
   */
  private val keyAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

  /**
   * Nullable string adapter shared by fetchedAt, allocationKey and allocationId, so a JSON null
   * for any of them is stored as null rather than rejected.
   */
  private val fetchedAtAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "fetchedAt")

  /**
   * Uses the boxed Double type so that eventSampling can hold null.
   */
  private val eventSamplingAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "eventSampling")

  /**
   * The defaults constructor, looked up lazily on the first object that lacks an optional field;
   * volatile so other threads see the cached value, though two threads may both look it up and
   * either result is kept.
   */
  @Volatile
  private var constructorRef: Constructor<ConfigResponse>? = null

  @Suppress(names = ["UNCHECKED_CAST", "LongMethod"])
  override fun fromJson(reader: JsonReader): ConfigResponse {
    var key: String? = null
    var value: String? = null
    var conditionId: String? = null
    var timestamp: String? = null
    var fetchedAt: String? = null
    var conditionName: String? = null
    var allocationKey: String? = null
    var allocationId: String? = null
    var eventSampling: Double? = null
    // Starts with every bit set; a cleared bit marks a parameter whose value came from the JSON,
    // and a set bit tells the defaults constructor to use the Kotlin default for that parameter
    // position. Only bits 4, 6, 7 and 8 are ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A name that appears twice is read twice, and the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null for a required field fails at once, before the rest of the object is
          // read.
          key = keyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",
              reader)
        }
        1 -> {
          value = keyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
        }
        2 -> {
          conditionId = keyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conditionId",
              "conditionId", reader)
        }
        3 -> {
          timestamp = keyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
        }
        4 -> {
          fetchedAt = fetchedAtAdapter.fromJson(reader)
          // The bit is cleared even when the JSON value is null, so an explicit null is kept as
          // null instead of being replaced by the default.
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          conditionName = keyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conditionName",
              "conditionName", reader)
        }
        6 -> {
          allocationKey = fetchedAtAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          allocationId = fetchedAtAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
          eventSampling = eventSamplingAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xFFFFFE2F is -1 with bits 0x10, 0x40, 0x80 and 0x100 cleared, so it matches only when
    // fetchedAt, allocationKey, allocationId and eventSampling were all present; for example, an
    // object without eventSampling leaves the mask at 0xFFFFFF2F and takes the reflective path.
    if (mask0 == 0xFFFFFE2F.toInt()) {
      // All parameters with defaults are set
      return ConfigResponse(
        key = key ?: throw Util.missingProperty("key", "key", reader),
        value = value ?: throw Util.missingProperty("value__", "value", reader),
        conditionId = conditionId ?: throw Util.missingProperty("conditionId", "conditionId", reader),
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        fetchedAt = fetchedAt,
        conditionName = conditionName ?: throw Util.missingProperty("conditionName", "conditionName", reader),
        allocationKey = allocationKey,
        allocationId = allocationId,
        eventSampling = eventSampling
      )
    }
    // Some defaults are needed: go through the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<ConfigResponse> = this.constructorRef ?:
        ConfigResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, Double::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      // Cached so that later objects skip the reflective lookup.
      this.constructorRef = it
    }
    // Arguments follow the nine constructor parameters in order, then the mask and a null marker;
    // required fields are still checked here and throw if missing.
    return localConstructor.newInstance(
      key ?: throw Util.missingProperty("key", "key", reader),
      value ?: throw Util.missingProperty("value__", "value", reader),
      conditionId ?: throw Util.missingProperty("conditionId", "conditionId", reader),
      timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
      fetchedAt,
      conditionName ?: throw Util.missingProperty("conditionName", "conditionName", reader),
      allocationKey,
      allocationId,
      eventSampling,
      mask0,
      /* DefaultConstructorMarker */ null
    )
  }

  override fun toJson(writer: JsonWriter, value: ConfigResponse?) {
    // Null values are rejected; writing a nullable ConfigResponse needs the nullSafe wrapper named
    // in the message.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("key")
    keyAdapter.toJson(writer, value.key)
    writer.name("value")
    keyAdapter.toJson(writer, value.value)
    writer.name("conditionId")
    keyAdapter.toJson(writer, value.conditionId)
    writer.name("timestamp")
    keyAdapter.toJson(writer, value.timestamp)
    writer.name("fetchedAt")
    fetchedAtAdapter.toJson(writer, value.fetchedAt)
    writer.name("conditionName")
    keyAdapter.toJson(writer, value.conditionName)
    writer.name("allocationKey")
    fetchedAtAdapter.toJson(writer, value.allocationKey)
    writer.name("allocationId")
    fetchedAtAdapter.toJson(writer, value.allocationId)
    writer.name("eventSampling")
    eventSamplingAdapter.toJson(writer, value.eventSampling)
    writer.endObject()
  }

  /**
   * The 36 only sets the builder's starting capacity.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ConfigResponse").append(')') }
}
