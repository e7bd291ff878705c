/*
 * Connects a Flutter method channel named "flutter_faster" to an analytics tracker, a remote
 * config client and an env-var store. Dart calls arrive in onMethodCall, which reads the arguments
 * as JSON text. Each call is then either answered at once or handed to a coroutine on the main
 * dispatcher, which answers once the awaited work finishes. "init" has to run first: it fills
 * contextMap and, inside its coroutine, assigns the lateinit fasterAnalytics, remoteConfig and
 * envVar fields that the other methods read. The context pairs and the last location set are kept
 * in fields and sent with each remote config fetch.
 */
package flutter.faster

import android.content.Context
import androidx.annotation.NonNull
import com.drabeza.faster.sdk.analytics.model.GeoPoint
import app.session.SdkConfiguration
import app.remoteconfig2.JsonParser
import app.remoteconfig2.RemoteConfigApi
import app.remoteconfig2.RemoteConfigImpl
import app.remoteconfig2.RemoteConfigSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.util.logging.Level
import kotlinx.coroutines.*
import envvar.EnvVarStore
import org.json.JSONArray
import org.json.JSONObject
import analytics.AnalyticsOptions
import analytics.FasterAnalytics
import analytics.FasterAnalytics.FasterAnalyticsBuilder
import app.analytics.EventBuilder
import geo.GeoLocation

class FlutterFasterPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var context : Context
  private lateinit var channel : MethodChannel
  private lateinit var fasterAnalytics : FasterAnalytics
  private lateinit var remoteConfig : RemoteConfigApi
  private lateinit var envVar : EnvVarStore
  /**
   * Filled by "init" from its "context" object and extended by "setContext". It is sent as the
   * attribute map on fetches. Reading it before "init" throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var contextMap : MutableMap<String, String>
  /**
   * Stays null until "setLocation" runs, and fetches then pass a null GeoLocation.
   */
  private var location : GeoPoint? = null
  /**
   * Coroutines launched here run on the main dispatcher, so the delayed result replies are also
   * sent from the main thread.
   */
  private val scope = CoroutineScope(Dispatchers.Main)

  /**
   * The default is evaluated at each call, so a call with no argument uses the current contextMap.
   * Activation starts only after the awaited fetch has finished.
   */
  private suspend fun fetchRemoteConfig(values : Map<String, String> = contextMap){
    remoteConfig.fetch(location?.let { GeoLocation(it.latitude,it.longitude) },values).await()
    remoteConfig.activate()
  }

  /**
   * Recursively turns org.json containers into Kotlin maps and lists. For example, {"a":[1,null]}
   * becomes mapOf("a" to listOf(1, null)). Strings, numbers and booleans pass through unchanged.
   */
  private fun plainValue(value : Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plainValue(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plainValue(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  private fun getRemoteConfigMap(configKey : String): Map<String, Any>? {
    // The cast is unchecked. It works because the custom parser installed in "init" ignores the
    // requested class and always builds a map. A null return reaches Dart as null from
    // "getConfig", but as an empty map from "getForcedConfig".
    return remoteConfig.getSchema(configKey, HashMap::class.java) as Map<String, Any>?
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_faster")
    channel.setMethodCallHandler(this)
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
  /**
   * Branches that answer later, or answer themselves, return early so the shared
   * result.success(true) at the end is not sent a second time. Branches that fall through reach
   * that final success.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "init" -> {
        val json = JSONObject(call.arguments.toString())
        val context = json.getJSONObject("context")
        val isLog = json.getBoolean("log")
        // This replaces the map, so a second "init" drops any pairs added earlier by "setContext".
        contextMap = mutableMapOf()
        for (key in context.keys()) {
          contextMap[key] = context.getString(key)
        }
        scope.launch {
          // The session value is 30 × 60 × 1000 = 1,800,000 milliseconds, which is 30 minutes.
          val builder = FasterAnalyticsBuilder.create(
            sdkConfiguration = SdkConfiguration(30 * 60 * 1000L),
            options = AnalyticsOptions(requireManifestTrackAppProviderQueries = false)
          )
          // The "log" flag switches the SDK log level between ALL and OFF.
          fasterAnalytics = builder.configure(this@FlutterFasterPlugin.context, true, if (isLog) Level.ALL else Level.OFF).build()
          remoteConfig =
            RemoteConfigImpl.getInstance(
              context = this@FlutterFasterPlugin.context,
              settings =
                RemoteConfigSettings(
                  // Parses remote config values into plain maps
                  fasterCustomGetSchemaSerialization =
                    object : JsonParser {
                      @Suppress("UNCHECKED_CAST")
                      override fun <T> fromJson(clasz: Class<T>, jsonValue: String): T {
                        val map = mutableMapOf<String, Any?>()
                        val json = JSONObject(jsonValue)
                        for (key in json.keys()) {
                          // Nested objects and arrays become maps and lists, and JSON null becomes
                          // null, so the Flutter codec can send every value.
                          map[key] = plainValue(json.get(key))
                        }
                        // The map is returned as T whatever clasz asks for, which is why
                        // getRemoteConfigMap's cast holds.
                        return map as T
                      }
                    },
                  defaultTimeoutInMillis = 5000L
                )
            ).await()
          envVar = EnvVarStore.create(this@FlutterFasterPlugin.context)
          // This runs only after both fasterAnalytics and remoteConfig are assigned.
          remoteConfig.setAnalytics(fasterAnalytics)
          // Success is sent only after all three lateinit fields are set. Calls that arrive before
          // this point find them uninitialized.
          result.success(true)
        }
        return
      }
      "getDeviceId" -> {
        val device = fasterAnalytics.deviceManager.device()
        // When the device or its id is null, Dart receives the text "null" rather than a null
        // value.
        result.success((device?.id).toString())
        return
      }
      "fetch" -> {
        scope.launch {
          fetchRemoteConfig(contextMap)
          result.success(true)
        }
        return
      }
      "reset" -> {
        fasterAnalytics.tracker.reset()
      }
      "fetchEnvVar" -> {
        scope.launch {
          envVar.fetch().await()
          result.success(true)
        }
        return
      }
      "getConfig" -> {
        val json = JSONObject(call.arguments.toString())
        val configKey = json.getString("key")
        scope.launch {
          result.success(getRemoteConfigMap(configKey))
        }
        return
      }
      "getEnvVar" -> {
        // This is read synchronously, so it returns whatever the last "fetchEnvVar" stored.
        result.success(envVar.getAll())
        return
      }
      "getSessionId" -> {
        val current = fasterAnalytics.tracker.currentSession()
        result.success((current?.id).toString())
        return
      }
      "setUserId" -> {
        val id = call.arguments.toString()
        scope.launch {
          fasterAnalytics.tracker.setUserId(
            id
          )
          // The id is set on the tracker and the config client before the refetch, so the new
          // config is requested for this user.
          remoteConfig.setUserId(id)
          fetchRemoteConfig()
          result.success(true)
        }
        return
      }
      // Fetches the remote config again before reading the key
      "getForcedConfig" -> {
        val json = JSONObject(call.arguments.toString())
        val configKey = json.getString("key")
        scope.launch {
          fetchRemoteConfig()
          getRemoteConfigMap(configKey)?.let {
            result.success(it)
          }?: result.success(emptyMap<String, Any>())
        }
        return
      }
      "setContext" -> {
        // Expects "key;value"; text with no ';' leaves parts one element long, and anything after a
        // second ';' is dropped.
        val parts = call.arguments.toString().split(";")
        // Only the first two parts are used. For example, "city;Rome" stores city → Rome.
        contextMap[parts[0]] = parts[1]
      }
      "setToken" -> {
        fasterAnalytics.deviceManager.setPushToken(call.arguments.toString())
      }
      "putProperty" -> {
        val json = JSONObject(call.arguments.toString())
        val properties = json.getJSONObject("properties")
        var answered = false
          for(key in properties.keys()){
            // The first unsupported type sends an error; the loop goes on with the other
            // properties, and no second answer is sent on the same result.
            when(val value = properties.get(key)){
              is String -> fasterAnalytics.tracker.setStringProperty(key, value)
              is Boolean -> fasterAnalytics.tracker.setBooleanProperty(key, value)
              is Number -> fasterAnalytics.tracker.setNumberProperty(key, value)
              else -> if (!answered) {
                result.error("UNSUPPORTED_PROPERTY_TYPE", "Invalid value type of: $key", plainValue(value))
                answered = true
              }
            }
          }
        // If an error was already sent, this returns so that no success follows. Otherwise it
        // falls through to success(true).
        if (answered) return
      }
      "setLocation" -> {
        val json = JSONObject(call.arguments.toString())
        val lat = json.getDouble("latitude")
        val lng = json.getDouble("longitude")
        val point = GeoPoint(lat, lng)
        // The point is kept for later remote config fetches as well as being passed to the
        // tracker.
        location = point
        fasterAnalytics.tracker.setLocation(point)
      }
      "logEvent" -> {
        val json = JSONObject(call.arguments.toString())
        val name = json.getString("name")
        val revision = json.getInt("revision")
        val properties = json.getJSONObject("properties")
        val event = EventBuilder(name, revision)
        for(key in properties.keys()) {
          // Only String, Boolean, Int, Long and Double values are copied onto the event. Nested
          // objects, arrays, JSON null and other number types are skipped with no error.
          when (val value = properties[key]) {
            is String -> event.putString(key, properties.getString(key))
            is Boolean -> event.putBoolean(key, properties.getBoolean(key))
            is Int -> event.putNumber(key, properties.getInt(key))
            is Long -> event.putNumber(key, properties.getLong(key))
            is Double -> event.putNumber(key, properties.getDouble(key))
            else -> {}
          }
        }
        fasterAnalytics.eventLogger.log(event.build())
      }
      else -> {
        // The early return keeps the final success(true) from being sent after notImplemented.
        result.notImplemented()
        return
      }
    }
    result.success(true)
  }

}
