package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import j.q.a.i_2
import lib.sdk.common.core.config.api.model.ApiBody

/**
 * All three parts are optional and default to null.
 */
@i_2(generateAdapter = true)
class SchemaFetchBody(
    val context: SchemaContextBody? = null,
    val allocationUnit: SchemaAllocationUnitBody? = null,
    val schemas: List<String>? = null
) : ApiBody
