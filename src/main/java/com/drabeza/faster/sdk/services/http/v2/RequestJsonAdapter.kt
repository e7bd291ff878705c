/*
 * Converts Request to and from a JSON object with the keys method, path, body, priority and
 * createdAt, passing each value to its own Moshi adapter. Reading accepts the keys in any order
 * and tracks in a bitmask which optional fields were present. It then builds the Request through
 * its default-arguments constructor, which is found by reflection on first use and cached. Writing
 * emits all five keys in a fixed order.
 */
package com.drabeza.faster.sdk.services.http.v2

import app.sdk.core.common.services.http.model.HttpMethod
import app.sdk.core.common.services.http.model.RequestBody
import app.sdk.core.common.services.http.model.RequestPriority
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date
import java.util.Objects

class RequestJsonAdapter(moshi: Moshi) : JsonAdapter<Request>() {
    /**
     * The key order here sets the indexes that selectName returns in fromJson, so the when
     * branches must match it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "method", "path", "body", "priority", "createdAt"
    )

    private val methodAdapter: JsonAdapter<HttpMethod> = moshi.adapter(
        HttpMethod::class.java, emptySet(), "method"
    )

    private val pathAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "path"
    )

    private val bodyAdapter: JsonAdapter<RequestBody?> = moshi.adapter(
        RequestBody::class.java, emptySet(), "body"
    )

    private val priorityAdapter: JsonAdapter<RequestPriority> = moshi.adapter(
        RequestPriority::class.java, emptySet(), "priority"
    )

    private val createdAtAdapter: JsonAdapter<Date> = moshi.adapter(
        Date::class.java, emptySet(), "createdAt"
    )

    /**
     * Set on the first fromJson call; two threads calling at once may each look it up, and the
     * last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<Request>? = null

    override fun fromJson(reader: JsonReader): Request {
        var method: HttpMethod? = null
        var path: String? = null
        var body: RequestBody? = null
        var priority: RequestPriority? = null
        var createdAt: Date? = null

        reader.beginObject()

        // A cleared bit marks a parameter that was read, so its default is not applied
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not listed in options are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // method and path have no defaults, so an explicit JSON null is rejected here,
                    // and a missing key is rejected after the loop.
                    method = methodAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("method", "method", reader)
                }
                1 -> {
                    path = pathAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("path", "path", reader)
                }
                2 -> {
                    // A JSON null body is accepted and passed on as null.
                    body = bodyAdapter.fromJson(reader)
                    // 0xfffffffb clears bit 2, the third constructor parameter; if only body is
                    // read, mask is -5, so priority and createdAt still take their defaults.
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    priority = priorityAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("priority", "priority", reader)
                    // Clears bit 3 (priority); with body also read, mask becomes -13.
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    createdAt = createdAtAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("createdAt", "createdAt", reader)
                    // Clears bit 4 (createdAt); if all three optional fields were read, mask is
                    // -29 and no defaults apply.
                    mask = mask and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()

        val localConstructor: Constructor<Request>? = constructorRef

        return if (localConstructor == null) {
            // The extra Int and marker parameters select Kotlin's default-arguments constructor,
            // which uses the declared default for each optional parameter whose mask bit is still
            // set.
            val constructor = Request::class.java.getDeclaredConstructor(
                HttpMethod::class.java,
                String::class.java,
                RequestBody::class.java,
                RequestPriority::class.java,
                Date::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            this.constructorRef = constructor
            // A missing method or path throws before the constructor runs; a priority or createdAt
            // left null still has its bit set and gets its default.
            constructor.newInstance(
                method ?:
                    throw Util.missingProperty("method", "method", reader),

                path ?:
                    throw Util.missingProperty("path", "path", reader),

                body,

                priority,
                createdAt,
                mask,
                null
            )
        } else {
            localConstructor.newInstance(
                method ?:
                    throw Util.missingProperty("method", "method", reader),

                path ?:
                    throw Util.missingProperty("path", "path", reader),

                body,

                priority,
                createdAt,
                mask,
                null
            )
        }
    }


    override fun toJson(writer: JsonWriter, value: Request?) {
        // A null value throws NullPointerException here, which is what lets value!! below succeed.
        Objects.requireNonNull(value,
            "value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()

        writer.name("method"); this.methodAdapter.toJson(writer, value!!.method)
        writer.name("path"); this.pathAdapter.toJson(writer, value.path)
        writer.name("body"); this.bodyAdapter.toJson(writer, value.body)
        writer.name("priority"); this.priorityAdapter.toJson(writer, value.priority)
        writer.name("createdAt"); this.createdAtAdapter.toJson(writer, value.createdAt)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Request)"
    }
}
