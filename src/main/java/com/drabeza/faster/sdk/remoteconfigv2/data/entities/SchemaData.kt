package com.drabeza.faster.sdk.remoteconfigv2.data.entities

/**
 * One row of schema_data: a fetched schema without its values.
 */
data class SchemaData(
    val schemaName: String,
    val conditionId: String?,
    val conditionName: String?,
    val variantId: String?,
    val variantName: String?,
    val experimentId: String?,
    val experimentName: String?,
    val allocationUnit: String?,
    val allocationType: String?,
    val updatedAt: String?,
    val fetchedAt: String?,
)
