package com.drabeza.faster.sdk.remoteconfigv2.data.api.model.body

import j.q.a.i_2
import lib.sdk.common.core.config.api.model.ApiBody

/**
 * Both IDs default to null, so either or both may be absent.
 */
@i_2(generateAdapter = true)
class SchemaAllocationUnitBody(
    val userId: String? = null,
    val deviceId: String? = null
) : ApiBody
