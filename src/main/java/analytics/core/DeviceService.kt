package analytics.core

import app.sdk.ScopeManager
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import api.CreateDeviceBody
import api.Endpoints
import api.UpdateDeviceBody
import cloudid.CloudIdService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import app.sdk.SdkConfig
import common.DispatcherProvider
import http.CachePriority
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import app.analytics.model.Device
import app.time.NtpService
import analytics.queue.PersistentRequestQueue
import app.storage.StorageProvider
import app.storage.StorageType
import analytics.store.DeviceStore
import device.info.ChannelAction
import deviceinfo.VendorIds
import device.info.getAdvertisingId
import device.info.getLocaleTag
import device.info.getNetworkOperatorName
import device.info.getPackageInfo
import device.info.getTimeZoneOffset
import device.info.getVersionCode
import device.info.notifyAction
import java.time.Clock
import java.util.Date

/**
 * A service responsible for collecting and queuing the current state of the Android device.
 * Also, it's responsible for creating and storing a device instance.
 *
 * @property lifecycleService A service to get the current state of the application.
 * @property context A context needed to get the device attributes.
 * @property deviceStore A store to manage the current [Device].
 * @property sessionService A service to create a new session when a device is created.
 * @property cloudService A service to get the device cloud id.
 * @property ntpService A service to NTP services.
 * @property queue A request queue to send the analytics events.
 * @property dispatcherProvider A interface to encapsulate the dispatchers.
 * @property storageService A storage service to get the shared attributes.
 * @property clock A clock that gives the current instant, the system default zone clock by default.
 *
 * @property deviceChannel A channel to send the created [Device].
 * @property deviceUpdateChannel A channel to send the updated [Device] state.
 *
 * @constructor Create a new [DeviceService] with the given parameters.
 */
internal class DeviceService(
    private val lifecycleService: LifecycleService,
    private val context: Context,
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val cloudService: CloudIdService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val dispatcherProvider: DispatcherProvider,
    private val storageService: StorageProvider,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    /**
     * Conflated: a slow receiver only sees the most recent created device, and send never
     * suspends.
     */
    private val deviceChannel =
        Channel<Device>(
            capacity = Channel.CONFLATED,
        )

    /**
     * Also conflated, so rapid successive updates collapse to the latest device state.
     */
    private val deviceUpdateChannel = Channel<Device>(capacity = Channel.CONFLATED)

    /**
     * Gets the stored device details, optionally transformed by [update].
     *
     * @param update an optional transformation applied to the stored device.
     * @return a [Device] instance.
     */
    fun getCurrentDevice(update: ((Device) -> Device)? = null): Device? {
        // Returns null when no device is stored; the transform is only applied to an existing
        // device and its result is not saved.
        return deviceStore.getDevice()?.run { update?.invoke(this) ?: this }
    }

    /**
     * Creates a [FasterRequest] to send the device.
     *
     * @param device The device details.
     * @param session The current session.
     * @param track A flag to track installation goals.
     * @param startedInBack A flag telling whether the app is in background.
     * @param currentDate The creation device date.
     * @param currentNtpDate The current NTP date.
     * @return a [FasterRequest] instance.
     */
    private fun createDeviceRequest(
        device: Device,
        session: Session,
        track: Boolean,
        startedInBack: Boolean,
        currentDate: Date,
        currentNtpDate: Date?,
    ): FasterRequest {
        // Essential cache priority is used for both device creation and update requests.
        return FasterRequest(
            method = Endpoints.deviceCreation(),
            path = "v3/device",
            priority = CachePriority.ESSENTIAL,
            body =
                CreateDeviceBody(
                        deviceId = device.id,
                        sessionId = session.id,
                        sessionUserId = session.userId,
                        track = track,
                        deviceOs = device.platform,
                        deviceOsVersion = device.systemVersion,
                        deviceOsBuildVersion = device.systemVersion,
                        deviceManufacturer = device.manufacturer,
                        deviceModel = device.deviceModel,
                        appVersion = device.appVersion,
                        sdkVersion = device.sdkVersion,
                        deviceVendorId = device.vendorId,
                        deviceMarketingId = device.advertisingId,
                        firebaseToken = device.pushToken,
                        cloudId = device.cloudId,
                        networkOperator = device.carrierId,
                        deviceTimezone = device.timezone,
                        deviceLanguage = device.language,
                        geoPoint = session.geoPoint,
                        currentUserDeviceProperties = device.properties,
                        currentSessionDeviceProperties = session.properties,
                        startedInBackground = startedInBack,
                        deviceDate = currentDate,
                        ntpServiceElapsedDate = currentNtpDate,
                    )
                    .toMap(),
        )
    }

    /**
     * Creates a [FasterRequest] to send the updated device.
     *
     * @param device The updated device.
     * @param currentDate The creation device date.
     * @param currentNtpDate The current NTP date.
     * @return a [FasterRequest] instance.
     */

    private fun updateDeviceRequest(device: Device, currentDate: Date, currentNtpDate: Date?) =
        FasterRequest(
            method = Endpoints.deviceUpdate(),
            path = "v3/device/{id}".replace("{id}", device.id.toString()),
            priority = CachePriority.ESSENTIAL,
            body =
                UpdateDeviceBody(
                        deviceId = device.id,
                        deviceOsVersion = device.systemVersion,
                        deviceAppVersion = device.appVersion,
                        deviceSdkVersion = device.sdkVersion,
                        firebaseToken = device.pushToken,
                        cloudId = device.cloudId,
                        networkOperator = device.carrierId,
                        deviceTimezone = device.timezone,
                        deviceLanguage = device.language,
                        deviceOs = device.platform,
                        deviceOsName = device.system,
                        deviceVendorId = device.vendorId,
                        deviceManufacturer = device.manufacturer,
                        deviceModel = device.deviceModel,
                        properties = device.properties,
                        deviceDate = currentDate,
                        ntpServiceElapsedDate = currentNtpDate,
                    )
                    .toMap(),
        )

    /**
     * Registers the device again when the stored application key differs from the current one,
     * or stores the current application key when none is stored yet.
     *
     * @param session the current session.
     */
    fun syncApplicationKey(session: Session) {
        // Reads the current application key from settings on every call so it can be compared with
        // the stored one.
        val currentKey = SdkConfig.getOrCreate(context)
        val storage = storageService.getStorage(StorageType.SHARED)

        // A stored key that differs re-registers the device under the given session but does not
        // overwrite the stored key, so every later call with a session registers again until
        // create rewrites it. With no stored key the current key is written and nothing is sent.
        storage.get("faster_application_key")?.let { storedKey ->

            if (storedKey != currentKey.applicationKey) registerDeviceSession(session)

        } ?: storage.write("faster_application_key", currentKey.applicationKey)
    }

    /**
     * Collects and returns the current [DeviceData] based on the current device platform.
     *
     * @return a [DeviceData] instance.
     */
    @SuppressLint("HardwareIds")
    private fun collectDeviceData() =
        DeviceData(
            platform = "ANDROID",
            system = "ANDROID_OS",
            systemVersion = Build.VERSION.RELEASE,
            manufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            appVersion = context.getPackageInfo().versionName.orEmpty(),
            buildNumber = context.getVersionCode(),
            sdkVersion = "1.5.2",
            vendorId = VendorIds.getVendorId(context),
            advertisingId = context.getAdvertisingId(),
            cloudId = cloudService.provider,
            carrierId = context.getNetworkOperatorName(),
            timezone = getTimeZoneOffset(),
            language = getLocaleTag(),
        )

    /**
     * Creates a new [Device] with a new [Session], saving it to the storage
     * and queuing its creation request.
     *
     * @param track A flag to track installation goals.
     * @return a [Device] instance.
     */
    fun create(track: Boolean): Device {
        // The id and install flag come from the store before saving, so the new data keeps the
        // existing device id.
        val device = buildCurrentDevice()

        deviceStore.save(DeviceData(device))

        // Sent on the analytics scope so create does not suspend; with a conflated channel only
        // the latest device is kept.
        ScopeManager.init().scope.launch {
            deviceChannel.send(device)
        }

        // The session is created after the device is saved, so it can see the stored device.
        val session = sessionService.createSession(remotelyPersisted = true)

        // The start time is read from the injected clock and NTP separately; the NTP date may be
        // null.
        queue.add(
            createDeviceRequest(
                device = device,
                session = session,
                track = track,
                startedInBack = lifecycleService.isInBackground(),
                currentDate = Date(clock.millis()),
                currentNtpDate = ntpService.getCurrentDate(),
            )
        )

        // Written after the creation request is queued, so later key checks treat this key as
        // already registered.
        val storage = storageService.getStorage(StorageType.SHARED)
        val key = SdkConfig.getOrCreate(context)
        storage.write("faster_application_key", key.applicationKey)

        return device
    }

    /**
     * Stores the current device and queues its creation request for the given session.
     */
    private fun registerDeviceSession(session: Session) {
        // Unlike create, no new session is made and track is always true; the device channel is
        // not notified.
        val device = buildCurrentDevice()

        deviceStore.save(DeviceData(device))

        queue.add(
            createDeviceRequest(
                device = device,
                session = session,
                track = true,
                startedInBack = lifecycleService.isInBackground(),
                currentDate = Date(clock.millis()),
                currentNtpDate = ntpService.getCurrentDate(),
            )
        )
    }

    /**
     * Builds and returns the current device from the stored id and the collected device data.
     *
     * @return a [Device] instance.
     */
    private fun buildCurrentDevice() =
        Device(id = deviceStore.getDeviceId(), data = collectDeviceData(), isNewInstall = deviceStore.isNewInstall())

    /**
     * Checks and detects if a certain device property has changed,
     * since the last time it has been stored.
     *
     * @return true if properties have changed, or false otherwise.
     */
    fun checkDeviceChanged(): Boolean {
        val deviceId = deviceStore.getDeviceId()
        val isNewInstall = deviceStore.isNewInstall()
        val oldData = deviceStore.getDeviceData()

        // With no stored data nothing is compared and false is returned.
        oldData?.let {
            // Example: if only the app version changes, the push token and properties are copied
            // from the old data, so they never count as a change here.
            val newData =
                collectDeviceData()
                    // Ensures we use the old device data for push token & properties
                    .copy(pushToken = it.pushToken, properties = it.properties)

            if (it != newData) {
                val newDevice = Device(id = deviceId, data = newData, isNewInstall = isNewInstall)

                // The update re-reads stored data and saves only if it still differs, so the
                // stored data and the request follow the same rule.
                updateDevice(newDevice)
                return true
            }
        }

        return false
    }

    /**
     * Stores the provided [Device] details and queues an update request
     * when they differ from the stored device data.
     *
     * @param device the device to be updated.
     */
    fun updateDevice(device: Device) {
        val newData = DeviceData(device)

        // Equal data saves nothing, sends no notification and queues no request, so repeated calls
        // with the same device are no-ops.
        if (newData != deviceStore.getDeviceData()) {
            deviceStore.save(newData)
            // Notified before the request is queued; listeners see the stored state, not
            // confirmation from the server.
            deviceUpdateChannel.notifyAction(device, ChannelAction.DEVICE_UPDATED)

            queue.add(
                updateDeviceRequest(
                    device = device,
                    currentDate = Date(clock.millis()),
                    currentNtpDate = ntpService.getCurrentDate(),
                )
            )
        }
    }
}
