// STAND-IN for Google Play services' advertising id: without Play services there is no id.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    /**
     * This always throws, while Play services throws GooglePlayServicesNotAvailableException when
     * it is missing.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info? =
        throw IllegalStateException("Google Play services are missing")
}
