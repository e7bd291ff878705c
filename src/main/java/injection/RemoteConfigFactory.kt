/*
 * Wires one remote config instance. A single InternalConfigSettings, preferences service,
 * database, event sender and HTTP client are built here and handed to the use cases inside
 * RemoteConfigImpl. Because they are shared, fetch, get and settings all see the same user and
 * analytics state. Activation and schema reads share the settings' configCache, which links what
 * activation fills with what GetSchemaUseCase reads.
 */
package injection

import activation.ActivateUseCase
import analytics.core.AnalyticsTracker
import android.content.Context
import app.remoteconfig2.RemoteConfigApi
import app.remoteconfig2.RemoteConfigImpl
import app.remoteconfig2.RemoteConfigSettings
import app.sdk.ScopeManager
import cleanup.CleaningConfigsUseCase
import com.drabeza.faster.sdk.remoteconfigv2.data.database.RemoteConfigDatabase
import config.events.ConfigEventSender
import config.listener.ConfigUsedListener
import config.settings.InternalConfigSettings
import fetching.FetchConfigsUseCase
import http.FasterHttpClient
import schemas.GetSchemaUseCase
import settings.SettingUseCaseImpl
import storage.SharedPreferencesService

/**
 * Builds remote config with all its parts.
 */
internal object RemoteConfigFactory {
    fun create(
        context: Context,
        remoteConfigSettings: RemoteConfigSettings,
        configUsedListener: ConfigUsedListener?,
        userId: String?,
    ): RemoteConfigApi {
        val moshi = AnalyticsTracker.moshi
        val preferences = SharedPreferencesService(context)
        // The userId given here is only the starting user. Later setUserId calls on this object
        // are seen by every use case holding it.
        val settings = InternalConfigSettings(remoteConfigSettings, userId)
        // The database is obtained through getDatabase and is used by activation, fetching and
        // cleaning alike.
        val database = RemoteConfigDatabase.getDatabase(context)
        val eventSender = ConfigEventSender(preferences, configUsedListener, settings)
        // The HTTP client is built with the same Moshi instance that the use cases receive.
        val httpClient = FasterHttpClient.getOrCreate(context, moshi = moshi)
        return RemoteConfigImpl(
            settingUseCase = SettingUseCaseImpl.create(settings),
            activateUseCase = ActivateUseCase(database, remoteConfigSettings.configCache, moshi),
            fetchConfigsUseCase = FetchConfigsUseCase(context, settings, database, eventSender, httpClient, moshi),
            getSchemaUseCase = GetSchemaUseCase(remoteConfigSettings.configCache, settings, eventSender, moshi),
            cleaningConfigsUseCase = CleaningConfigsUseCase(database),
            sharedPreferencesService = preferences,
            dispatchers = ScopeManager.init().dispatcherProvider,
        )
    }
}
