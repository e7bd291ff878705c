/*
 * Writes the key and value rows of schemas, and reads back the rows of one schema by its name.
 */
package com.drabeza.faster.sdk.remoteconfigv2.data.database.dao

import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaValue

interface SettingsDao {
    fun insertValues(values: List<SchemaValue>)

    fun getValues(schemaName: String): List<SchemaValue>
}
