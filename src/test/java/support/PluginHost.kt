package support

import flutter.faster.FlutterFasterPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment

/**
 * The Dart side of the channel: attaches the plugin to the stand-in engine and calls it as Dart does.
 */
class PluginHost {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).apply { plugins.add(FlutterFasterPlugin()) }
    private val channel = MethodChannel(engine.binaryMessenger, "flutter_faster")

    /** The replies to one call: ("success", value), ("error", code, message, details) or ("notImplemented"). */
    fun call(method: String, arguments: Any? = null, expected: Int = 1): List<List<Any?>> {
        val replies = mutableListOf<List<Any?>>()
        // Replies arrive through this callback, possibly only after the main looper runs, hence
        // the wait below.
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(listOf("success", result)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies.add(listOf("error", errorCode, errorMessage, errorDetails))
            }
            override fun notImplemented() { replies.add(listOf("notImplemented")) }
        })
        // Fewer than the expected replies within 20 s throw "Timed out"; any extra replies already
        // received are returned too.
        idleUntil(20_000) { replies.size >= expected }
        return replies
    }

    /** The value of a single successful reply. */
    fun value(method: String, arguments: Any? = null): Any? = call(method, arguments).single().let {
        check(it[0] == "success") { "$method answered $it" }
        it[1]
    }
}
