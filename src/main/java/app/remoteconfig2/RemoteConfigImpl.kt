/*
 * Implements the remote-config API by handing each call to a use case, and adds a mutex-guarded
 * companion factory that builds and activates one shared instance. fetch records the location and
 * runs the fetch use case on an IO coroutine. It then launches cleanup on the shared ScopeManager
 * scope without awaiting it, so the returned Deferred can complete before cleanup finishes.
 * activate sets the activated flag only after the activate use case returns.
 */
package app.remoteconfig2

import android.content.Context
import storage.SharedPreferencesService
import java.io.Serializable
import common.DispatcherProvider
import injection.RemoteConfigFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.logging.FasterLogger
import activation.ActivateUseCase
import app.sdk.ScopeManager
import cleanup.CleaningConfigsUseCase
import analytics.FasterAnalytics
import settings.SettingsUseCase
import fetching.FetchConfigsUseCase
import schemas.GetSchemaUseCase
import config.listener.ConfigUsedListener
import geo.GeoLocation

class RemoteConfigImpl(
  val settingUseCase: SettingsUseCase,
  val activateUseCase: ActivateUseCase,
  private val fetchConfigsUseCase: FetchConfigsUseCase,
  val getSchemaUseCase: GetSchemaUseCase,
  private val cleaningConfigsUseCase: CleaningConfigsUseCase,
  val sharedPreferencesService: SharedPreferencesService,
  private val dispatchers: DispatcherProvider
) : RemoteConfigApi {

  var activated: Boolean = false
  var fetchLocation: GeoLocation? = null

  override fun fetch(
    location: GeoLocation?,
    context: Map<String, String>,
  ): Deferred<Unit> {
    fetchLocation = location
    // A new scope is made on each call, separate from the companion scope; if the fetch throws,
    // the returned Deferred fails and cleanup is never launched.
    return CoroutineScope(dispatchers.io()).async {
      fetchConfigsUseCase.execute(location, context)
      scope.launch(dispatchers.io()) {
        cleaningConfigsUseCase.execute()
      }
    }
  }

  override fun <T : Serializable> getSchema(schemaName: String, clasz: Class<T>): T? =
    getSchemaUseCase.execute(schemaName, clasz)

  override fun activate() {
    activateUseCase.execute()
    activated = true
  }

  override fun setAnalytics(fasterAnalytics: FasterAnalytics) =
    settingUseCase.setAnalytics(fasterAnalytics)

  override fun setUserId(userId: String) {
    settingUseCase.setUserId(userId)
  }

  companion object {
    private var instance: RemoteConfigApi? = null
    private val mutex = Mutex()
    private val scope = ScopeManager.init().scope
    suspend fun getInstance(
      context: Context,
      settings: RemoteConfigSettings,
      userId: String? = null,
      configUsedListener: ConfigUsedListener? = null
    ): Deferred<RemoteConfigApi> =
      scope.async(ScopeManager.init().dispatcherProvider.main()) {
        // The body runs on the main dispatcher, and the mutex serializes concurrent getInstance
        // calls, so only the first caller creates the instance.
        mutex.withLock {
          runCatching {
            if (instance != null) {
              FasterLogger.logError("Faster RemoteConfig has already been started! Returning singleton.")
              // Later calls get the existing instance back, and their settings, user id and
              // listener are ignored.
              return@withLock instance!!
            }
            FasterLogger.logError("Faster RemoteConfig starting")
            instance = RemoteConfigFactory.create(
              context = context,
              remoteConfigSettings = settings,
              configUsedListener = configUsedListener,
              userId = userId
            )
            instance?.activate()
            instance
          }.onFailure { throwable ->
            FasterLogger.logInfo("Faster remote-config failed to start", throwable)
            // Rethrowing after logging makes the Deferred fail, so the trailing getOrNull is
            // reached only on success.
            throw throwable
          }.getOrNull()!!
        }
      }
  }
}
