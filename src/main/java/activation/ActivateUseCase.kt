/*
 * Reads every stored schema and its values from the remote config database, rebuilds each as a
 * SchemaResponse with typed values, and hands the full list to the config cache as the active set.
 * Each value is read by its schema name from the settings table. The stored type string chooses
 * how the text is parsed.
 */
package activation

import cache.ConfigCache
import com.drabeza.faster.sdk.remoteconfigv2.data.api.model.response.SchemaResponse
import com.drabeza.faster.sdk.remoteconfigv2.data.database.RemoteConfigDatabase
import com.drabeza.faster.sdk.remoteconfigv2.data.entities.SchemaValue
import com.drabeza.faster.sdk.remoteconfigv2.domain.model.moshi.NumberJsonAdapter
import com.squareup.moshi.Moshi
import fetching.FetchConfigsUseCase

/**
 * Makes the stored schemas the ones the host app reads.
 */
class ActivateUseCase internal constructor(
    private val database: RemoteConfigDatabase,
    private val configCache: ConfigCache,
    private val moshi: Moshi,
) {
    /**
     * This runs on the calling thread, and both DAO reads assert they are not inside a suspending
     * transaction. With ConfigCacheImpl the whole active map is replaced, so a schema that is no
     * longer in the database drops out of the cache.
     */
    fun execute() {
        val schemas = database.configDao().getSchemas().map { data ->
            val values = database.settingsDao().getValues(data.schemaName).associate { it.key to it.read() }
            SchemaResponse(
                data.schemaName, values, data.conditionId, data.conditionName, data.variantId, data.variantName,
                data.experimentId, data.experimentName, data.allocationUnit, data.allocationType, data.updatedAt,
                data.fetchedAt,
            )
        }
        configCache.activate(schemas)
    }

    /**
     * The type string chooses the parser. For example, TYPE_BOOLEAN with "TRUE" gives true, and
     * any text other than "true" in some case gives false. Types other than string, boolean and
     * number are parsed by Moshi as Any and then passed to wholeAsLong.
     */
    private fun SchemaValue.read(): Any? = when (type) {
        FetchConfigsUseCase.TYPE_STRING -> value
        FetchConfigsUseCase.TYPE_BOOLEAN -> value.toBoolean()
        FetchConfigsUseCase.TYPE_NUMBER -> NumberJsonAdapter().fromJson(value)
        else -> FetchConfigsUseCase.wholeAsLong(moshi.adapter(Any::class.java).fromJson(value))
    }
}
