/*
 * Reads the cloud id from key-value storage and reports it when it is valid. An absent key and an
 * invalid value both defer to the next provider through the fallback path.
 */
package cloudid

import android.content.Context
import app.storage.KeyValueStorage
import common.validateCloudId

internal class StorageIdProvider(
    private val storage: KeyValueStorage<String>,
    chain: CloudIdProvider?
) : CloudIdProvider(next = chain) {

    override fun findCloudId(
        context: Context,
        listener: Listener?
    ): String? = try {
        storage.get("faster_cloud_id")
            ?.let {
                it.validateCloudId()
                    ?.apply { listener?.onFound(this) }
                    ?: findCloudIdWithFallback(context, listener)
            }
            ?: findCloudIdWithFallback(context, listener)
    } catch (ex: Exception) {
        // A failed read also falls through to the chain.
        findCloudIdWithFallback(context, listener)
    }
}
