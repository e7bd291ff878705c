/*
 * Reads a device unique id from MediaDrm, trying the schemes in list order. The first scheme that
 * succeeds is returned as its name paired with the Base64 id. A scheme that cannot be opened or
 * read is logged and skipped, and null means every scheme failed.
 */
package device.info

import android.media.MediaDrm
import android.os.Build
import android.util.Base64
import app.logging.FasterLogger
import java.util.UUID

internal object DrmIdProvider {

    internal fun generateDrmId(): Pair<String, String>? {
        drmSchemes.forEach { (name, scheme) ->
            try {
                val drm = MediaDrm(scheme)
                // Release the DRM session once the id has been read, also when reading it throws.
                val drmId = try { getDeviceUniqueId(drm) } finally { closeDrm(drm) }

                // This return leaves generateDrmId itself, ending the loop at the first success.
                return name to drmId

            } catch (e: Exception) {
                FasterLogger.logError("try generate drmId <$name, $scheme>", e)
            }
        }
        return null
    }

    /**
     * Base64.DEFAULT wraps lines, so the encoded string contains newline characters.
     */
    private fun getDeviceUniqueId(drm: MediaDrm) = Base64.encodeToString(
        drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID),
        Base64.DEFAULT
    )

    private fun closeDrm(drm: MediaDrm) {
        // MediaDrm.close exists from API 28; older releases use release instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drm.close()
        } else {
            drm.release()
        }
    }

    private val drmSchemes= listOf(
        "widevine" to UUID(-1301668207276963122L, -6645017420763422227L), // Widevine
        "commomPssh" to UUID(1186680826959645954L, -5988876978535335093L), // commonPsshUuid,
        "clearkey" to UUID(-2129748144642739255L, 8654423357094679310L), // clearKeyUuid
        "playready" to UUID(-7348484286925749626L, -6083546864340672619L) // PlayReady
    )

}
