package com.drabeza.faster.sdk.environmentvariables.infrastructure.response

import com.squareup.moshi.JsonClass

/**
 * This class represents the response of an environment variables fetch.
 */
@JsonClass(generateAdapter = true)
class EnvironmentVariablesResponse(
    val data: Map<String, String>
)
