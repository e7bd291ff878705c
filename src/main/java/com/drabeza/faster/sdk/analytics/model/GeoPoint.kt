/*
 * A latitude and longitude pair that Moshi reads and writes through an adapter made at build time.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoPoint(val latitude: Double, val longitude: Double)
