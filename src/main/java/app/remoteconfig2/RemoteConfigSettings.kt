package app.remoteconfig2

import java.io.Serializable
import cache.ConfigCache
import cache.ConfigCacheImpl

/**
 * Serializable so the settings can be passed across components as one value.
 */
class RemoteConfigSettings(
  /**
   * Default timeout for requests, in milliseconds.
   */
  val defaultTimeoutInMillis: Long?,

  /**
   * Custom base url of the endpoint that is used to retrieve the configurations.
   */
  val customBaseUrl: String? = null,

  /**
   * The cache to use for the configurations.
   */
  val configCache: ConfigCache = ConfigCacheImpl.cacheInstance,

  /**
   * Set to true to prevent sticky changes before activate is called.
   */
  val preventStickyChangeBeforeActivate: Boolean = false,

  /**
   * Optional custom parser used to deserialize schemas.
   */
  val fasterCustomGetSchemaSerialization: JsonParser? = null
) : Serializable
