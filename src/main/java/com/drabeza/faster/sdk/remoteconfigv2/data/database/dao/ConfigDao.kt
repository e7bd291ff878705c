package com.drabeza.faster.sdk.remoteconfigv2.data.database.dao

import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaData

/**
 * ConfigDao_Impl runs each write in its own transaction.
 */
interface ConfigDao {
    /**
     * Replaces a stored schema of the same name, and with it its values.
     */
    fun insertSchemas(schemas: List<SchemaData>)

    /**
     * No order is set, so callers must not rely on the order of the rows.
     */
    fun getSchemas(): List<SchemaData>

    /**
     * Deletes the schemas that the latest fetch did not bring.
     */
    fun deleteNotLatestFetch(): Int
}
