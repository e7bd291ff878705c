/*
 * Ends the chain by taking the device identity's id as a string and reporting it when it is valid.
 * Because it sets no next link, an invalid id leads to onMissing and null.
 */
package cloudid

import android.content.Context
import common.validateCloudId
import device.DeviceIdentity

internal class DeviceIdProvider(
    private val deviceStorageService: DeviceIdentity
) : CloudIdProvider() {

    override fun findCloudId(
        context: Context,
        listener: Listener?
    ): String? = deviceStorageService.getDeviceId().toString()
        .validateCloudId()
        ?.apply { listener?.onFound(this) }
        ?: run { listener?.onMissing(); return null }
}
