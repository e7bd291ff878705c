/*
 * Holds a fetched list of config entries with a timestamp and a hash string.
 */
package com.drabeza.faster.sdk.remoteconfig.data.response.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public class RemoteConfigResponse(
    val data: List<ConfigResponse>,
    val timestamp: String,
    val hash: String
)
