/*
 * Request body carrying app, device and location details plus free-form custom string pairs; every
 * field is optional, with custom defaulting to an empty map.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonClass
import lib.sdk.common.core.config.api.model.ApiBody

@JsonClass(generateAdapter = true)
class SchemaContextBody(
    val appVersion: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val deviceModel: String? = null,
    val manufacturer: String? = null,
    val systemVersion: String? = null,
    val custom: Map<String, String> = emptyMap()
) : ApiBody
