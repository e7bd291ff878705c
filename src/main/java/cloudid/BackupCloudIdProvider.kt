/*
 * Looks up the cloud id in backup storage when backup is enabled. A valid stored value is reported
 * to the listener; otherwise the lookup is handed to the next provider in the chain.
 */
package cloudid

import android.content.Context
import app.storage.BackupStorageService
import common.validateCloudId

internal class BackupCloudIdProvider(
    private val backup: BackupStorageService,
    chain: CloudIdProvider?
) : CloudIdProvider(next = chain) {

    override fun findCloudId(
        context: Context,
        listener: Listener?
    ): String? {

        var cloudId: String? = null

        if (backup.isBackupEnabled) {
            cloudId = backup.get("faster_cloud_id")
                ?.let {
                    it.validateCloudId()
                        ?.apply { listener?.onFound(this) }
                        ?: findCloudIdWithFallback(context, listener)
                }

            if (cloudId != null) {
                return cloudId
            }
        }

        // Reached when backup is off or when the backup path produced null.
        return findCloudIdWithFallback(context, listener)
    }
}
