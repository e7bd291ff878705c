/*
 * Top-level request body combining the context, the allocation unit and the requested schema
 * names, each optional and null by default.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import com.squareup.moshi.JsonClass
import lib.sdk.common.core.config.api.model.ApiBody

@JsonClass(generateAdapter = true)
class SchemaFetchBody(
    val context: SchemaContextBody? = null,
    val allocationUnit: SchemaAllocationUnitBody? = null,
    val schemas: List<String>? = null
) : ApiBody
