package com.drabeza.faster.sdk.remoteconfig.data.response.model

import com.squareup.moshi.JsonClass

/**
 * Data class to represent a config response
 */
@JsonClass(generateAdapter = true)
data class ConfigResponse(
    val key: String,
    val value: String,
    val conditionId: String,
    val timestamp: String,
    val fetchedAt: String? = null,
    val conditionName: String,
    val allocationKey: String? = null,
    val allocationId: String? = null,
    val eventSampling: Double? = null
)
