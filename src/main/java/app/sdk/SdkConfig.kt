/*
 * Holds the SDK's key, secret and optional server URLs, and rejects an empty key or secret. Loader
 * reads these values from the Context metadata on its first successful call and caches the result.
 * After that, the Context passed in is ignored.
 */
package app.sdk

import android.content.Context
import device.info.getMetaData

class SdkConfig(
    val applicationKey: String,
    val secret: String,
    val eventsUrl: String? = null,
    val remoteConfigUrl: String? = null,
    val envVarUrl: String? = null,
) {
    init {
        // require throws IllegalArgumentException, so an empty value stops construction.
        require(applicationKey.isNotEmpty()) { "Application must not be empty" }
        require(secret.isNotEmpty()) { "Application secret must not be empty" }
    }

    companion object Loader {
        private var instance: SdkConfig? = null

        @Synchronized
        fun getOrCreate(context: Context): SdkConfig {
            // If a required value is missing, an exception is thrown before anything is assigned.
            // The next call then tries again.
            instance =
                instance ?: run {
                    val applicationKey = context.getMetaData("com.drabeza.faster.sdk.application_key")
                        ?: throw IllegalArgumentException("Application key is required")
                    val secret = context.getMetaData("com.drabeza.faster.sdk.application_secret")
                        ?: throw IllegalArgumentException("Application secret is required")
                    // Server addresses the host app may set; each defaults to the SDK's own.
                    SdkConfig(
                        applicationKey,
                        secret,
                        context.getMetaData("com.drabeza.faster.sdk.events_url"),
                        context.getMetaData("com.drabeza.faster.sdk.remote_config_url"),
                        context.getMetaData("com.drabeza.faster.sdk.env_var_url"),
                    )
                }
            // This cannot be null, because it was assigned just above.
            return instance!!
        }
    }
}
