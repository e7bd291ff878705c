/*
 * Keeps one process-wide device UUID. getOrCreate builds a single instance under a lock, and
 * construction reads the ID from shared, internal, external and backup storage in that order,
 * taking the first non-empty value. If no value is found, or the value does not parse as a UUID,
 * DeviceIdGenerator makes a new one, it is written to all four stores, and the instance is marked
 * as a new install. The getters rely on construction having set both fields.
 */
package device

import android.content.Context
import deviceinfo.VendorIds
import java.util.UUID
import app.logging.FasterLogger
import app.storage.KeyValueStorage
import app.storage.StorageProvider
import app.storage.StorageType

class DeviceIdentity private constructor(private val storage: StorageProvider, context: Context) {

    private var deviceId: UUID? = null
    private var newInstall: Boolean? = null

    init {
        initialize(context)
        // These checks back the !! in the getters. Because deviceId starts as null, initialize
        // sets both fields, so after construction the getters cannot throw.
        if (deviceId == null) throw IllegalArgumentException("deviceId must not be empty")
        if (newInstall == null) throw IllegalArgumentException("isNewInstall must not be empty")
    }

    private fun initialize(context: Context) {
        if(this.deviceId == null) {
            val storedDeviceId = loadStoredDeviceId(context)
            // A stored string that fails to parse also comes back as null here, so it counts as a
            // new install and is overwritten in every store.
            this.newInstall = storedDeviceId == null
            this.deviceId = storedDeviceId ?: createAndStoreDeviceId(context)
        }
    }

    fun getDeviceId() : UUID {
        return deviceId!!
    }

    fun isNewInstall() : Boolean {
        return newInstall!!
    }

    private fun loadStoredDeviceId(context: Context) : UUID? {
        // The sequence is lazy, so a later store is read only when every earlier store gave null.
        val storedIdSources = sequence {
            yield(storage.getStorage(StorageType.SHARED).readString("faster_device_id"))
            yield(storage.getStorage(StorageType.INTERNAL).readString("faster_device_id"))
            yield(storage.getStorage(StorageType.EXTERNAL).readString("faster_device_id"))
            yield(storage.getStorage(StorageType.BACKUP).readString(backupKey(context)))
        }
        val storedId = storedIdSources.firstOrNull { it != null }
        // The return inside runCatching leaves the method with the parsed UUID, or with null when
        // nothing was stored. Only a malformed string reaches onFailure; it is logged and the
        // method then returns null.
        runCatching { return storedId?.let(UUID::fromString) }
            .onFailure { FasterLogger.logWarning("deviceId retrieved is invalid", it) }
        return null
    }

    private fun createAndStoreDeviceId(context: Context) : UUID {
        with(generateUuid(context)) {
            storeDeviceId(this, context)
            return this
        }
    }

    private fun generateUuid(context: Context) : UUID {
        return DeviceIdGenerator.createDeviceUuid(context)
    }

    private fun storeDeviceId(uuid: UUID, context: Context) {
        // Save it as a string in all the known storage locations.
        // The way retrieval is done will ensure what was
        // previously stored takes way if a value already exists.
        val storedValue = uuid.toString()
        storage.getStorage(StorageType.SHARED).write("faster_device_id", storedValue)
        storage.getStorage(StorageType.INTERNAL).write("faster_device_id", storedValue)
        storage.getStorage(StorageType.EXTERNAL).write("faster_device_id", storedValue)
        storage.getStorage(StorageType.BACKUP).write(backupKey(context), storedValue)
    }

    private fun backupKey(context: Context) : String {
        // The key includes the vendor ID, so if the vendor ID changes, a different backup entry is
        // read.
        return "faster_device_id_${VendorIds.getVendorId(context)}"
    }

    /**
     * An empty stored string is treated the same as a missing key.
     */
    private fun KeyValueStorage<String>.readString(key: String) : String? = get(key)?.takeIf { it.isNotEmpty() }

    companion object {
        // The synchronized block ensures only one thread
        // can access a block of code at a time.
        private val lock = Any()
        private var instance: DeviceIdentity? = null

        fun getOrCreate(
            storageService: StorageProvider,
            context: Context
        ) : DeviceIdentity {
            // Only the first call's storage and context are used; later calls return the same
            // instance and ignore their arguments.
            synchronized(lock) {
                if(instance == null) {
                    instance = DeviceIdentity(storageService, context)
                }
                return instance!!
            }
        }
    }
}
