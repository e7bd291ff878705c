/*
 * Builds the lookup chain: internal storage first, then backup storage when it is enabled, then
 * the device id. The chain runs once at construction, and any id it finds is written back to
 * internal storage and, when the option is on, to backup storage. The service itself is the
 * chain's head, and its findCloudId only forwards to the next link. The result, or null when no
 * source yields a valid id, is kept in provider.
 */
package cloudid

import android.content.Context
import app.logging.FasterLogger
import app.storage.BackupStorageService
import app.storage.StorageProvider
import app.storage.StorageType
import analytics.AnalyticsOptions
import device.DeviceIdentity

internal class CloudIdService(
    context: Context,
    private val featureConfiguration: AnalyticsOptions,
    storage: StorageProvider,
    deviceStorageService: DeviceIdentity,
) : CloudIdProvider() {

    private val deviceIdProvider = DeviceIdProvider(deviceStorageService)
    private val backupStorage =
        storage.getStorage(StorageType.BACKUP)
    private val internalStorage =
        storage.getStorage(StorageType.INTERNAL)

    /**
     * Backup is consulted only when the option is on and the storage is a BackupStorageService;
     * otherwise the storage step falls straight through to the device id.
     */
    private val cloudIdProvider =
        if (featureConfiguration.isCloudIdBackupEnabled && backupStorage is BackupStorageService) {
            BackupCloudIdProvider(backupStorage, deviceIdProvider)
        } else {
            deviceIdProvider
        }

    private val storageProxy = StorageIdProvider(
        internalStorage,
        cloudIdProvider
    )

    var provider: String? = null
        private set

    // prioritize storage providers from down the chain
    init {
        // The init block runs after the property initializers above, so the chain already exists
        // here. setNext must come before findCloudId, which would otherwise find no next link and
        // return null.
        setNext(storageProxy)

        findCloudId(
            context,
            null
        )?.also {
            saveCloudId(it)
        }.apply {
            provider = this
        }

        FasterLogger.logInfo(
            "Service loaded: Cloud"
        )
    }

    override fun findCloudId(
        context: Context,
        listener: Listener?
    ): String? = findCloudIdWithFallback(context, listener)

    /**
     * Each store is written only when its stored value is absent or differs, so an unchanged id
     * causes no write. The backup write depends on the option alone.
     */
    private fun saveCloudId(cloudId: String) {
        internalStorage.get("faster_cloud_id").let { storedCloudId ->
            if (storedCloudId == null) {
                internalStorage.write("faster_cloud_id", cloudId)

            } else if (storedCloudId != cloudId) {
                internalStorage.write("faster_cloud_id", cloudId)
            }
        }

        if (featureConfiguration.isCloudIdBackupEnabled) {
            backupStorage.get("faster_cloud_id").let { storedCloudId ->
                if (storedCloudId == null) {
                    backupStorage.write("faster_cloud_id", cloudId)

                } else if (storedCloudId != cloudId) {
                    backupStorage.write("faster_cloud_id", cloudId)
                }
            }
        }
    }
}
