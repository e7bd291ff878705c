/*
 * Keeps the last sent device data as JSON under a single key in internal storage. When that data
 * exists, it is combined with the id and install flag from DeviceIdentity into a Device.
 */
package analytics.store

import app.analytics.model.Device
import app.storage.StorageProvider
import app.storage.StorageType
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.squareup.moshi.Moshi
import device.DeviceIdentity
import java.util.UUID

/**
 * Keeps the last device data sent; the id and install flag come from [DeviceIdentity].
 */
internal class DeviceStore(
    private val storage: StorageProvider,
    moshi: Moshi,
    private val deviceIdentity: DeviceIdentity,
) {
    private val adapter = moshi.adapter(DeviceData::class.java)

    fun getDeviceId(): UUID = deviceIdentity.getDeviceId()

    fun isNewInstall(): Boolean = deviceIdentity.isNewInstall()

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse. A corrupt
     * entry therefore reads the same as an absent one.
     */
    fun getDeviceData(): DeviceData? =
        storage.getStorage(StorageType.INTERNAL).get(KEY)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }

    /**
     * A Device is returned only after device data has been saved once.
     */
    fun getDevice(): Device? = getDeviceData()?.let { Device(getDeviceId(), it, isNewInstall()) }

    /**
     * Each save overwrites the single stored entry.
     */
    fun save(data: DeviceData) {
        storage.getStorage(StorageType.INTERNAL).write(KEY, adapter.toJson(data))
    }

    private companion object {
        const val KEY = "faster_device_data"
    }
}
