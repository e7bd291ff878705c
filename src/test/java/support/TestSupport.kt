package support

import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK keeps its services as process-wide singletons; each test starts without them, as a new
 * process would, while Robolectric gives it new app storage.
 */
fun resetSingletons() {
    // Each listed class needs a static field named "instance", or getDeclaredField throws
    // NoSuchFieldException.
    listOf(
        "app.storage.StorageProvider", "device.DeviceIdentity", "analytics.queue.PersistentRequestQueue",
        "analytics.queue.RequestQueue", "com.drabeza.faster.sdk.analytics.worker.request.RequestWorker",
        "com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService", "http.FasterHttpClient", "app.sdk.SdkConfig",
        "app.remoteconfig2.RemoteConfigImpl", "com.drabeza.faster.sdk.remoteconfigv2.data.database.RemoteConfigDatabase",
        "androidx.work.WorkManager",
    ).forEach { name ->
        val field = Class.forName(name).getDeclaredField("instance")
        field.isAccessible = true
        // The fields are static, so no receiver is needed.
        field.set(null, null)
    }
    // Lets every log record through during the tests.
    app.logging.FasterLogger.settings.level = java.util.logging.Level.ALL
}

/** Gives the host app's meta-data: the credentials and the server addresses. */
fun hostMetaData(baseUrl: String?, key: String = "app-key", secret: String = "app-secret") {
    // The whole bundle is replaced, so keys from a previous call never remain.
    RuntimeEnvironment.getApplication().applicationInfo.metaData = Bundle().apply {
        putString("com.drabeza.faster.sdk.application_key", key)
        putString("com.drabeza.faster.sdk.application_secret", secret)
        // With a null base URL no server addresses are set.
        baseUrl?.let {
            putString("com.drabeza.faster.sdk.events_url", it)
            putString("com.drabeza.faster.sdk.remote_config_url", it)
            putString("com.drabeza.faster.sdk.env_var_url", it)
        }
    }
}

/** Runs the main looper until the condition holds; the SDK posts its lifecycle work there. */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // A wall-clock limit; passing it throws IllegalStateException with "Timed out".
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Runs the tasks posted to the main looper; the sleep gives background threads time
        // between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A clock the test moves by hand. */
class MutableClock(var millis: Long = 1_000_000L) : java.time.Clock() {
    override fun getZone(): java.time.ZoneId = java.time.ZoneOffset.UTC
    override fun withZone(zone: java.time.ZoneId?) = this
    override fun instant(): java.time.Instant = java.time.Instant.ofEpochMilli(millis)
    override fun millis() = millis
}
