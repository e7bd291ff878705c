/*
 * Request body holding the allocation unit identifiers; both are optional and default to null.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonClass
import lib.sdk.common.core.config.api.model.ApiBody

@JsonClass(generateAdapter = true)
class SchemaAllocationUnitBody(
    val userId: String? = null,
    val deviceId: String? = null
) : ApiBody
