/*
 * Looks up an activated schema in the shared config cache and reports it to the event sender as a
 * RemoteConfig. It then writes the schema's values as JSON and reads them into the requested
 * class. A custom serializer from the settings is tried first; when it is absent or returns null,
 * JsonParser is used.
 */
package schemas

import cache.ConfigCache
import com.squareup.moshi.Moshi
import config.events.ConfigEventSender
import config.model.RemoteConfig
import config.settings.InternalConfigSettings
import json.JsonParser
import java.io.Serializable

/**
 * Reads an activated schema's values into the class asked for, and reports the config as used.
 */
class GetSchemaUseCase internal constructor(
    private val configCache: ConfigCache,
    private val settings: InternalConfigSettings,
    private val eventSender: ConfigEventSender,
    private val moshi: Moshi,
) {
    /**
     * Null when no schema of that name is activated.
     */
    fun <T : Serializable> execute(schemaName: String, clasz: Class<T>): T? {
        // A missing schema returns null before anything is reported, so only schemas that are
        // found count as used.
        val schema = configCache.get(schemaName) ?: return null
        // The experiment id is reported as the allocation key and the variant id as the allocation
        // id.
        eventSender.updateConfig(
            RemoteConfig(
                key = schema.schemaName,
                conditionId = schema.conditionId,
                conditionName = schema.conditionName,
                updatedAt = schema.updatedAt,
                fetchedAt = schema.fetchedAt,
                allocationKey = schema.experimentId,
                allocationId = schema.variantId,
            )
        )
        // Null values are written as an empty JSON object, so the target class is still built.
        val json = moshi.adapter(Map::class.java).toJson(schema.schemaValues.orEmpty())
        return settings.settings.fasterCustomGetSchemaSerialization?.fromJson(clasz, json)
            ?: JsonParser().fromJson(json, clasz)
    }
}
