/*
 * Declares a remote-config store: a concurrent sorted set of keys that callers edit, a single
 * listener, storage and retrieval of ConfigItem lists, and a fetch that takes an optional
 * GeoLocation plus a string context map.
 */
package app.remoteconfig

import com.drabeza.faster.sdk.remoteconfig.data.response.model.RemoteConfigResponse
import configmodel.ConfigItem
import java.util.concurrent.ConcurrentSkipListSet
import configlistener.ConfigListener
import geolocation.GeoLocation

internal interface RemoteConfigRepository {
    fun setKeys(keys: List<String>)
    fun addKey(key: String)
    fun removeKey(key: String)
    fun getKeys(): ConcurrentSkipListSet<String>

    fun setListener(listener: ConfigListener)
    fun storeConfigs(configs: List<ConfigItem>): Boolean
    fun getPendingKeys(): List<String>?
    fun getActiveKeys(): Set<String>
    fun getConfigs(): List<ConfigItem>
    fun isEnabled(): Boolean
    /**
     * Both the location and the response are nullable, so implementers may return null and callers
     * have to handle it.
     */
    fun fetchConfig(location: GeoLocation?, context: Map<String, String?>): RemoteConfigResponse?
}
