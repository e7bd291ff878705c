/*
 * Holds optional device attributes and turns them into a JSON object keyed by DeviceKey, applying
 * the configured device-object allowlist on every serialization. Values reach the constructor
 * through the nested Builder, either set one by one or read back from an earlier export by
 * fromJson. forJsonPut rebuilds the JSON on each call, and isEmpty and hasNotificationsEnabled
 * both take their answers from that fresh object. The push-enabled flag is separate mutable state
 * that starts false and never enters the JSON.
 */
package app.braze

import com.braze.configuration.BrazeConfigurationProvider
import com.braze.enums.DeviceKey
import com.braze.models.IPutIntoJson
import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.brazelog
import com.braze.support.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class DeviceInfo(
    private val configurationProvider: BrazeConfigurationProvider,
    private val androidVersion: String?,
    private val carrier: String?,
    private val brand: String?,
    private val model: String?,
    private val locale: String?,
    private val timezone: String?,
    private val resolution: String?,
    private val notificationsEnabled: Boolean?,
    private val isBackgroundRestricted: Boolean?,
    private val googleAdvertisingId: String?,
    private val adTrackingEnabled: Boolean?,
) : IPutIntoJson<JSONObject>, MaybeEmpty {
    /**
     * Kept outside the JSON export, and fromJson never sets it, so a restored instance reports
     * false until setPushEnabledFlag is called.
     */
    private var pushEnabledFlag: Boolean = false

    fun setPushEnabledFlag(pushEnabledFlag: Boolean) {
        this.pushEnabledFlag = pushEnabledFlag
    }

    /**
     * True when no key survives serialization, for example when every value is null or the
     * allowlist removes every key that has a value.
     */
    override fun isEmpty(): Boolean = forJsonPut().length() == 0

    /**
     * Checks that the key is present, not its value: notificationsEnabled = false still gives
     * true, while null or an allowlist without the key gives false.
     */
    fun hasNotificationsEnabled(): Boolean {
        return forJsonPut().has(DeviceKey.NOTIFICATIONS_ENABLED.key)
    }

    override fun forJsonPut(): JSONObject {
        // Built fresh on each call, so callers may change the returned object without affecting
        // this instance.
        val deviceJson = JSONObject()
        try {
            // For these unconditional entries putOpt drops null values, but blank strings are
            // written as they are.
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.ANDROID_VERSION, androidVersion)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.CARRIER, carrier)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.BRAND, brand)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.MODEL, model)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.RESOLUTION, resolution)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.LOCALE, locale)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.NOTIFICATIONS_ENABLED, notificationsEnabled)
            putDeviceValue(configurationProvider, deviceJson, DeviceKey.IS_BACKGROUND_RESTRICTED, isBackgroundRestricted)

            // Unlike the fields above, a blank advertising ID is skipped as well, so "   " never
            // reaches the export.
            if (googleAdvertisingId != null && googleAdvertisingId.isNotBlank()) {
                putDeviceValue(configurationProvider, deviceJson, DeviceKey.GOOGLE_ADVERTISING_ID, googleAdvertisingId)
            }

            if (adTrackingEnabled != null) {
                putDeviceValue(configurationProvider, deviceJson, DeviceKey.AD_TRACKING_ENABLED, adTrackingEnabled)
            }

            // Timezone gets the same blank check, so an empty string produces no key.
            if (!timezone.isNullOrBlank()) {
                putDeviceValue(configurationProvider, deviceJson, DeviceKey.TIMEZONE, timezone)
            }
        } catch (e: JSONException) {
            brazelog(BrazeLogger.Priority.E, e) { "Caught exception creating device Json." }
        }
        return deviceJson
    }

    fun getPushEnabledFlag(): Boolean = pushEnabledFlag

    /**
     * Every field starts null, so any setter left uncalled leaves its key out of the export.
     */
    class Builder(private val configurationProvider: BrazeConfigurationProvider) {
        private var androidVersion: String? = null
        private var carrier: String? = null
        private var brand: String? = null
        private var model: String? = null
        private var locale: String? = null
        private var timezone: String? = null
        private var resolution: String? = null
        private var notificationsEnabled: Boolean? = null
        private var isBackgroundRestricted: Boolean? = null
        private var googleAdvertisingId: String? = null
        private var adTrackingEnabled: Boolean? = null

        fun setAdTrackingEnabled(adTrackingEnabled: Boolean?): Builder {
            this.adTrackingEnabled = adTrackingEnabled
            return this
        }

        fun setAndroidVersion(androidVersion: String?): Builder {
            this.androidVersion = androidVersion
            return this
        }

        fun setCarrier(carrier: String?): Builder {
            this.carrier = carrier
            return this
        }

        fun setBrand(brand: String?): Builder {
            // Null or blank input keeps the previous brand, so setBrand("") after setBrand("X")
            // still holds "X"; every other setter overwrites, even with null.
            if (!brand.isNullOrBlank()) {
                this.brand = brand
            }
            return this
        }

        fun setModel(model: String?): Builder {
            this.model = model
            return this
        }

        fun setLocale(locale: String?): Builder {
            this.locale = locale
            return this
        }

        fun setTimezone(timezone: String?): Builder {
            this.timezone = timezone
            return this
        }

        fun setResolution(resolution: String?): Builder {
            this.resolution = resolution
            return this
        }

        fun setNotificationsEnabled(isNotificationsEnabled: Boolean?): Builder {
            this.notificationsEnabled = isNotificationsEnabled
            return this
        }

        fun setBackgroundRestricted(isBackgroundRestricted: Boolean?): Builder {
            this.isBackgroundRestricted = isBackgroundRestricted
            return this
        }

        fun setGoogleAdvertisingId(googleAdvertisingId: String?): Builder {
            this.googleAdvertisingId = googleAdvertisingId
            return this
        }

        /**
         * Each call copies the current values into a new DeviceInfo, so later setter calls don't
         * change instances already built.
         */
        fun build(): DeviceInfo =
            DeviceInfo(
                configurationProvider,
                androidVersion,
                carrier,
                brand,
                model,
                locale,
                timezone,
                resolution,
                notificationsEnabled,
                isBackgroundRestricted,
                googleAdvertisingId,
                adTrackingEnabled,
            )
    }

    companion object {
        /**
         * Rebuilds an instance by walking every DeviceKey and feeding the matching setter; keys
         * without a case are ignored. The allowlist is not checked here, but it applies again when
         * the result is serialized.
         */
        fun fromJson(
            configurationProvider: BrazeConfigurationProvider,
            jsonObject: JSONObject,
        ): DeviceInfo {
            val builder = Builder(configurationProvider)
            DeviceKey.values().forEach { key ->
                val keyString = key.key
                when (key) {
                    DeviceKey.TIMEZONE -> builder.setTimezone(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.CARRIER -> builder.setCarrier(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.ANDROID_VERSION -> builder.setAndroidVersion(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.RESOLUTION -> builder.setResolution(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.LOCALE -> builder.setLocale(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.BRAND -> builder.setBrand(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.MODEL -> builder.setModel(JsonUtils.getOptionalString(jsonObject, keyString))
                    DeviceKey.NOTIFICATIONS_ENABLED -> {
                        // Boolean setters run only when the key exists, so an absent key leaves
                        // the builder's null instead of the fallback.
                        if (jsonObject.has(keyString)) {
                            // A present but non-boolean value such as "yes" falls back to true
                            // here, while the other two boolean keys fall back to false.
                            builder.setNotificationsEnabled(
                                jsonObject.optBoolean(keyString, true),
                            )
                        }
                    }
                    DeviceKey.IS_BACKGROUND_RESTRICTED -> {
                        if (jsonObject.has(keyString)) {
                            builder.setBackgroundRestricted(
                                jsonObject.optBoolean(keyString, false),
                            )
                        }
                    }
                    DeviceKey.GOOGLE_ADVERTISING_ID -> builder.setGoogleAdvertisingId(
                        JsonUtils.getOptionalString(jsonObject, keyString),
                    )
                    DeviceKey.AD_TRACKING_ENABLED -> {
                        if (jsonObject.has(keyString)) {
                            builder.setAdTrackingEnabled(
                                jsonObject.optBoolean(keyString),
                            )
                        }
                    }
                    else -> {}
                }
            }
            return builder.build()
        }

        /**
         * Writes one key unless the allowlist is enabled and lacks that key; with the allowlist
         * off every key passes. putOpt adds nothing for a null value and replaces any value
         * already stored under the key.
         */
        @Throws(JSONException::class)
        fun putDeviceValue(
            configurationProvider: BrazeConfigurationProvider,
            deviceExport: JSONObject,
            exportKey: DeviceKey,
            value: Any?,
        ) {
            if (configurationProvider.isDeviceObjectAllowlistEnabled &&
                !configurationProvider.deviceObjectAllowlist.contains(exportKey)
            ) {
                brazelog(BrazeLogger.Priority.V) {
                    "Not adding device key <$exportKey> to export due to allowlist restrictions."
                }
            } else {
                deviceExport.putOpt(exportKey.key, value)
            }
        }
    }
}
