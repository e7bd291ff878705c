/*
 * Builds a "config_used" analytics event at exchange version 2. It copies the config's key,
 * condition, timestamps and allocation fields into named dimensions.
 */
package config.events

import app.analytics.EventBuilder
import config.model.RemoteConfig

internal class ConfigUsedEvent(config: RemoteConfig) : EventBuilder(
    exchangeVersion = 2,
    eventType = "config_used"
) {
    /**
     * The dimensions are set in the constructor, so the event is complete before build is called.
     */
    init {
        addDimension(key = "key", value = config.key)
        addDimension(key = "conditionId", value = config.conditionId)
        addDimension(key = "conditionName", value = config.conditionName)
        addDimension(key = "updatedAt", value = config.updatedAt)
        addDimension(key = "fetchedAt", value = config.fetchedAt)
        addDimension(key = "allocationKey", value = config.allocationKey)
        addDimension(key = "allocationId", value = config.allocationId)
    }
}
