/*
 * Lazily builds one process-wide set of the four storage backends and picks one by StorageType,
 * falling back along a fixed chain: BACKUP to EXTERNAL to INTERNAL to SHARED. All four backends
 * are constructed on the first getInstance call, whichever type is requested later. getInstance is
 * synchronized, so concurrent first calls create only one instance, and the Context passed first
 * is the one every backend keeps.
 */
package app.storage

import android.content.Context
import android.os.Build

class StorageProvider private constructor(context: Context) {
    val internalStorage: InternalStorageService = InternalStorageService(context)
    val sharedStorage: SharedPreferencesStorageService = SharedPreferencesStorageService(context)
    val externalStorage: ExternalStorageService = ExternalStorageService(context)
    val backupStorage: BackupStorageService = BackupStorageService(context)

    fun getStorage(storageType: StorageType): KeyValueStorage<String> {
        when (storageType) {
            StorageType.INTERNAL -> {
                if (this.internalStorage.isEnabled()) {
                    return this.internalStorage
                } else {
                    return getStorage(StorageType.SHARED)
                }
            }

            StorageType.SHARED -> {
                if (this.sharedStorage.isEnabled) {
                    return this.sharedStorage
                } else {
                    // Reached only if sharedStorage is disabled, which its checkAvailability never
                    // allows.
                    throw IllegalStateException("No available storage service")
                }
            }

            StorageType.EXTERNAL -> {
                // External storage is used only on API 23 (M) and below, with permissions granted
                // and media mounted; on API 29, for example, EXTERNAL resolves to internal
                // storage.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && this.externalStorage.isEnabled) {
                    return this.externalStorage
                } else {
                    return getStorage(StorageType.INTERNAL)
                }
            }

            StorageType.BACKUP -> {
                if (this.backupStorage.isBackupEnabled) {
                    return this.backupStorage
                } else {
                    return getStorage(StorageType.EXTERNAL)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        private var instance: StorageProvider? = null

        @Synchronized
        fun getInstance(context: Context): StorageProvider {
            if (instance == null) {
                instance = StorageProvider(context)
            }
            return instance!!
        }
    }
}
