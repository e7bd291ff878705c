/*
 * Holds one analytics session record. Moshi's codegen annotation routes its JSON conversion to
 * SessionJsonAdapter, which falls back to these constructor defaults for absent keys.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.Date
import java.util.UUID
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Session(
    val id: UUID,
    val userId: String? = null,
    val geoPoint: GeoPoint?,
    val properties: Map<String, Any> = emptyMap(),
    val createdInBackground: Boolean = false,
    val startedAt: Date,
    val ntpStartedAt: Date? = null,
    val updatedAt: Date? = null,
    val ntpUpdatedAt: Date? = null,
    val closed: Boolean = false,
    val remotelyPersisted: Boolean = false
)
