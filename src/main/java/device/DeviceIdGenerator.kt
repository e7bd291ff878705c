/*
 * Builds a device UUID: if both a valid vendor ID and a valid advertising or fallback ID exist, it
 * derives a name-based UUID from them, and otherwise it returns a random UUID.
 */
package device

import android.content.Context
import deviceinfo.VendorIds
import device.info.getAdvertisingId
import java.util.UUID

internal object DeviceIdGenerator {

    fun createDeviceUuid(context: Context) : UUID {
        val vendorId = VendorIds.getVendorId(context).takeIf { it.isValidId() }
        val randomId = context.getAdvertisingId().takeIf { it.isValidId() } ?:
                VendorIds.antiCollisionId
        return if (vendorId != null && randomId != null) deriveUuid(vendorId, randomId) else UUID.randomUUID()
    }

    private fun deriveUuid(vendorId: String, randomId: String) : UUID {
        val fallbackId = "$vendorId-$randomId"
        val stableId = fallbackId.toByteArray(Charsets.UTF_8)
        // nameUUIDFromBytes is deterministic, so the same two IDs always give the same UUID.
        return UUID.nameUUIDFromBytes(stableId)
    }

    /**
     * An ID is valid only if it is non-null and has some character other than '-' or '0', so
     * all-zero IDs are rejected.
     */
    private fun String?.isValidId(): Boolean = this.takeIf { it?.filter { c -> c != '-' && c != '0' }?.isNotEmpty() ?: false } != null
}
