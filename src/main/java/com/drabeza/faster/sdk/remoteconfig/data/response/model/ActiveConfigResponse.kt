/*
 * Holds the list of strings found under the "data" key.
 */
package com.drabeza.faster.sdk.remoteconfig.data.response.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class ActiveConfigResponse(val data: List<String>)
