/*
 * Reads and writes Session objects as JSON, with one key per constructor parameter, and hands each
 * value to a Moshi adapter chosen once at construction. fromJson records in an int bitmask which
 * defaulted parameters were present. It then calls the Session constructor directly when every
 * defaulted key was seen. Otherwise it calls Kotlin's synthetic defaults constructor through
 * reflection, so absent keys get their declared defaults. That reflected constructor is looked up
 * once and cached in a field. toJson names all eleven properties in declaration order.
 */
package com.drabeza.faster.sdk.analytics.model

import java.lang.reflect.Constructor
import java.util.Date
import java.util.UUID
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SessionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Session>() {
    /**
     * The index order here matches the when branches in fromJson and the bit positions in mask, so
     * key 3 (properties) clears bit 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "userId", "geoPoint",
        "properties", "createdInBackground", "startedAt", "ntpStartedAt", "updatedAt",
        "ntpUpdatedAt", "closed", "remotelyPersisted")

    private val uuidAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userId")

    private val geoPointAdapter: JsonAdapter<GeoPoint?> = moshi.adapter(GeoPoint::class.java,
        emptySet(), "geoPoint")

    private val propertiesAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(
        MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "properties")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "createdInBackground")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "startedAt")

    /**
     * This is the same Date lookup as dateAdapter but typed nullable, so the three optional
     * timestamps accept JSON null.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
        emptySet(), "ntpStartedAt")

    @Volatile
    private var constructorRef: Constructor<Session>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Session").append(')') }

    override fun fromJson(reader: JsonReader): Session {
        var id: UUID? = null
        var userId: String? = null
        var geoPoint: GeoPoint? = null
        var properties: Map<String, Any>? = null
        // The booleans start as false rather than null because the reflective path passes them to
        // primitive boolean parameters, where a null argument would make newInstance throw. The
        // synthetic constructor ignores these placeholders while the matching mask bit is still
        // set.
        var createdInBackground: Boolean? = false
        var startedAt: Date? = null
        var ntpStartedAt: Date? = null
        var updatedAt: Date? = null
        var ntpUpdatedAt: Date? = null
        var closed: Boolean? = false
        var remotelyPersisted: Boolean? = false
        // All bits start set. Each branch for a parameter with a default clears its own bit once
        // that key is read, so a bit that is still set later means the default is used.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // id and startedAt have no defaults and touch no bit. A JSON null throws at once,
                // and a missing key throws after the loop.
                0 -> id = uuidAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                    reader)
                1 -> {
                    // userId clears its bit even when the JSON value is null, because the property
                    // accepts null.
                    userId = stringAdapter.fromJson(reader)
                    mask = mask and (1 shl 1).inv()
                }
                // geoPoint has no default in Session, so it touches no mask bit and stays null
                // when the key is absent.
                2 -> geoPoint = geoPointAdapter.fromJson(reader)
                3 -> {
                    properties = propertiesAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("properties", "properties", reader)
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    createdInBackground = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdInBackground", "createdInBackground",
                            reader)
                    mask = mask and (1 shl 4).inv()
                }
                5 -> startedAt = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "startedAt", "startedAt", reader)
                6 -> {
                    ntpStartedAt = nullableDateAdapter.fromJson(reader)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    updatedAt = nullableDateAdapter.fromJson(reader)
                    mask = mask and (1 shl 7).inv()
                }
                8 -> {
                    ntpUpdatedAt = nullableDateAdapter.fromJson(reader)
                    mask = mask and (1 shl 8).inv()
                }
                9 -> {
                    closed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closed",
                        "closed", reader)
                    mask = mask and (1 shl 9).inv()
                }
                10 -> {
                    remotelyPersisted = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("remotelyPersisted", "remotelyPersisted",
                            reader)
                    mask = mask and (1 shl 10).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffff825 is -1 with bits 1, 3, 4, 6, 7, 8, 9 and 10 cleared, which leaves only bits 0,
        // 2 and 5 (id, geoPoint, startedAt) and bits 11 and up. This check therefore matches only
        // when every defaulted key was present. If closed were missing, bit 9 would stay set, mask
        // would be 0xfffffa25, and the else branch would run.
        if (mask == 0xfffff825.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return Session(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                userId = userId,
                geoPoint = geoPoint,
                properties = properties as Map<String, Any>,
                createdInBackground = createdInBackground!!,
                startedAt = startedAt ?: throw Util.missingProperty("startedAt", "startedAt", reader),
                ntpStartedAt = ntpStartedAt,
                updatedAt = updatedAt,
                ntpUpdatedAt = ntpUpdatedAt,
                closed = closed!!,
                remotelyPersisted = remotelyPersisted!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Session> = this.constructorRef ?:
            Session::class.java.getDeclaredConstructor(UUID::class.java, String::class.java,
                GeoPoint::class.java, MutableMap::class.java, Boolean::class.javaPrimitiveType,
                    Date::class.java, Date::class.java, Date::class.java, Date::class.java,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            // The mask tells the synthetic constructor which arguments to replace with their
            // declared defaults. The required id and startedAt are still checked here because that
            // constructor has no default for them.
            return localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                userId,
                geoPoint,
                properties,
                createdInBackground,
                startedAt ?: throw Util.missingProperty("startedAt", "startedAt", reader),
                ntpStartedAt,
                updatedAt,
                ntpUpdatedAt,
                closed,
                remotelyPersisted,
                mask,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Null properties are passed to the adapters unchanged. Whether a null key then appears in the
     * output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, `value_`: Session?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        uuidAdapter.toJson(writer, `value_`.id)
        writer.name("userId")
        stringAdapter.toJson(writer, `value_`.userId)
        writer.name("geoPoint")
        geoPointAdapter.toJson(writer, `value_`.geoPoint)
        writer.name("properties")
        propertiesAdapter.toJson(writer, `value_`.properties)
        writer.name("createdInBackground")
        booleanAdapter.toJson(writer, `value_`.createdInBackground)
        writer.name("startedAt")
        dateAdapter.toJson(writer, `value_`.startedAt)
        writer.name("ntpStartedAt")
        nullableDateAdapter.toJson(writer, `value_`.ntpStartedAt)
        writer.name("updatedAt")
        nullableDateAdapter.toJson(writer, `value_`.updatedAt)
        writer.name("ntpUpdatedAt")
        nullableDateAdapter.toJson(writer, `value_`.ntpUpdatedAt)
        writer.name("closed")
        booleanAdapter.toJson(writer, `value_`.closed)
        writer.name("remotelyPersisted")
        booleanAdapter.toJson(writer, `value_`.remotelyPersisted)
        writer.endObject()
    }
}
