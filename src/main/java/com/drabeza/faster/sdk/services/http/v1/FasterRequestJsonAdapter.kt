/*
 * Moshi adapter for FasterRequest that reads and writes its six properties and keeps the data
 * class's defaults when fields are absent. fromJson collects values into locals and a bit mask,
 * where a cleared bit marks a field found in the JSON. It then builds the object through
 * FasterRequest's default-argument constructor, which is looked up once by reflection and cached.
 * Enum, collection and Date values go through delegates taken from the Moshi instance, so that
 * instance must be able to supply each of them when this adapter is constructed.
 */
package com.drabeza.faster.sdk.services.http.v1

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import http.CachePriority
import http.HttpMethod
import java.lang.reflect.Constructor
import java.util.Date

internal class FasterRequestJsonAdapter(moshi: Moshi) : JsonAdapter<FasterRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("method", "path", "headers",
      "body", "priority", "createdAt")

  private val methodAdapter: JsonAdapter<HttpMethod> = moshi.adapter(HttpMethod::class.java, emptySet(), "method")

  private val pathAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "path")

  private val headersAdapter: JsonAdapter<List<Pair<String, String>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)),
      emptySet(), "headers")

  private val bodyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "body")

  private val priorityAdapter: JsonAdapter<CachePriority> = moshi.adapter(CachePriority::class.java, emptySet(),
      "priority")

  private val createdAtAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "createdAt")

  /**
   * Volatile, so a constructor stored by one thread is seen by others. Two threads may both look
   * it up and each store an equivalent reference.
   */
  @Volatile
  private var constructorRef: Constructor<FasterRequest>? = null

  override fun fromJson(reader: JsonReader): FasterRequest {
    var method: HttpMethod? = null
    var path: String? = null
    var headers: List<Pair<String, String>>? = null
    var body: Map<String, Any>? = null
    var priority: CachePriority? = null
    var createdAt: Date? = null
    // Starts with all bits set, meaning "use the default" for every field. Branches 2 to 5 clear
    // bits 2 to 5. Bits 0 and 1 stay set, but method and path have no defaults, so those bits have
    // no effect.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> method = methodAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method",
            "method", reader)
        1 -> path = pathAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path", "path", reader)
        2 -> {
          headers = headersAdapter.fromJson(reader)
          // Clears bit 2 (value 4). The headers read here, even an explicit null, replace the
          // default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          body = bodyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          priority = priorityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priority",
              "priority", reader)
          // Clears bit 4; a missing priority leaves it set, giving CachePriority.DISPOSABLE.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          createdAt = createdAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
              "createdAt", reader)
          // Clears bit 5. Without this, the constructor would use a new Date() taken at
          // construction time instead.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?:
        FasterRequest::class.java.getDeclaredConstructor(HttpMethod::class.java, String::class.java, List::class.java,
        Map::class.java, CachePriority::class.java, Date::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Worked case: JSON with only method, path and createdAt leaves mask0 = 0xffffffdf. Headers,
    // body and priority then take their defaults (null, null, DISPOSABLE), and the null passed for
    // priority is ignored. createdAt comes from the JSON. The final null fills the marker slot.
    return localConstructor.newInstance(
        method ?: throw Util.missingProperty("method", "method", reader),
        path ?: throw Util.missingProperty("path", "path", reader),
        headers,
        body,
        priority,
        createdAt,
        mask0,
        null
    )
  }

  /**
   * Writes every property in the same order fromJson accepts them, including headers and body when
   * they are null.
   */
  override fun toJson(writer: JsonWriter, value: FasterRequest?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    methodAdapter.toJson(writer, value.method)
    writer.name("path")
    pathAdapter.toJson(writer, value.path)
    writer.name("headers")
    headersAdapter.toJson(writer, value.headers)
    writer.name("body")
    bodyAdapter.toJson(writer, value.body)
    writer.name("priority")
    priorityAdapter.toJson(writer, value.priority)
    writer.name("createdAt")
    createdAtAdapter.toJson(writer, value.createdAt)
    writer.endObject()
  }

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("FasterRequest").append(')')
    }
}
