/*
 * Holds the active schemas by name. ConfigCacheImpl swaps in a whole new map on each activate, and
 * its companion holds one shared instance.
 */
package cache

import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response.SchemaResponse

/**
 * Holds the activated schemas, the ones the host app reads.
 */
interface ConfigCache {
    fun activate(schemas: List<SchemaResponse>)

    fun get(schemaName: String): SchemaResponse?
}

class ConfigCacheImpl : ConfigCache {
    /**
     * Because the field is volatile and the whole map is swapped, a reader sees either the old set
     * or the new one, never a mix of both.
     */
    @Volatile
    private var schemas: Map<String, SchemaResponse> = emptyMap()

    override fun activate(schemas: List<SchemaResponse>) {
        // associateBy keeps the last schema when two share a name.
        this.schemas = schemas.associateBy { it.schemaName }
    }

    override fun get(schemaName: String): SchemaResponse? = schemas[schemaName]

    companion object {
        val cacheInstance: ConfigCache = ConfigCacheImpl()
    }
}
