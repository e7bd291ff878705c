/*
 * HTTP client settings. The defaults are 30-second timeouts, retry on connection failure, and no
 * disk cache.
 */
package network

import java.io.File

/**
 * Timeouts are in seconds.
 */
data class HttpConfiguration(
    val connectTimeout: Long = 30,
    val readTimeout: Long = 30,
    val writeTimeout: Long = 30,
    val retryOnConnectionFailure: Boolean = true,
    val cache: Cache? = null,
) {
    data class Cache(val directory: File, val maxSize: Long)
}
