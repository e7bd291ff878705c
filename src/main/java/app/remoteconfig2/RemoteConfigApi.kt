package app.remoteconfig2

import java.io.Serializable
import kotlinx.coroutines.Deferred
import analytics.FasterAnalytics
import geo.GeoLocation

/**
 * Lifecycle is fetch, then activate; getSchema reads the configuration that activate made current.
 */
interface RemoteConfigApi {

  /**
   * Fetch remote-config.
   *
   * @return a [Deferred] that completes once the configs are fetched,
   * or fails with the error of the fetch.
   */
  fun fetch(location: GeoLocation?, context: Map<String, String>): Deferred<Unit>
  /**
   * Returns the named schema deserialized into the given Serializable type, or null when none is activated.
   */
  fun <T : Serializable> getSchema(schemaName: String, clasz: Class<T>): T?

  /**
   * Activate fetched remote-config.
   */
  fun activate()

  /**
   * Passes the analytics instance to the settings.
   */
  fun setAnalytics(fasterAnalytics: FasterAnalytics)

  /**
   * Stores the user id through the settings layer for later requests.
   */
  fun setUserId(userId: String)
}
