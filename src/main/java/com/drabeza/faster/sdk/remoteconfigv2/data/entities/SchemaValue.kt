package com.drabeza.faster.sdk.remoteconfigv2.data.entities

/**
 * One row of schema_value: a value of a schema as text, with the type to read it back as.
 */
data class SchemaValue(
    val id: Long = 0,
    val schemaName: String,
    val key: String,
    val value: String,
    val type: String,
)
