package deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import device.info.DrmIdProvider

/**
 * The lazy DRM id is looked up once per process, and it stays null if that first lookup gives
 * null.
 */
internal object VendorIds {
    /**
     * Null when Settings holds no ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    fun getVendorId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The DRM device id, which a reinstall keeps, to tell devices with the same vendor id apart.
     */
    val antiCollisionId: String? by lazy { DrmIdProvider.generateDrmId()?.second }
}
