package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import faster.server.NtpResponder
import faster.server.ReplacementServer
import flutter.faster.FlutterFasterPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part under Robolectric: starts the replacement server with a data file and the NTP
 * responder, gives the app's meta-data, attaches FlutterFasterPlugin to the stand-in engine and sends
 * it, through the channel, the method calls of a file (one a line: the method, then its arguments as
 * JSON or plain text), printing each reply, and at the end what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class FasterExample {
    @Test
    fun run() {
        // Blank lines are dropped, so a trailing newline in the calls file never becomes an empty
        // method call. The system properties "calls" and "data" override both paths.
        val calls = File(System.getProperty("calls") ?: "example/calls.txt").readLines().filter { it.isNotBlank() }
        val server = ReplacementServer.fromFile(File(System.getProperty("data") ?: "example/server-data.json"))
        val url = server.start()
        // The NTP server the SDK asks (time.apple.com, port 123), which the hosts file points here.
        val ntp = NtpResponder(123)
        val app = RuntimeEnvironment.getApplication()
        // All three SDK URLs in the meta-data point at the replacement server, so every request
        // the SDK makes lands there and shows up in received().
        app.applicationInfo.metaData = Bundle().apply {
            putString("com.drabeza.faster.sdk.application_key", "example-key")
            putString("com.drabeza.faster.sdk.application_secret", "example-secret")
            listOf("events_url", "remote_config_url", "env_var_url").forEach { putString("com.drabeza.faster.sdk.$it", url) }
        }
        // The process lifecycle starts with the app, as lifecycle-process's initializer does.
        ProcessLifecycleOwner.get()
        // Runs the main looper so that lifecycle callbacks posted at start-up have happened before
        // the engine is created.
        idle(200)
        val engine = FlutterEngine(app).apply { plugins.add(FlutterFasterPlugin()) }
        val channel = MethodChannel(engine.binaryMessenger, "flutter_faster")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        for (line in calls) {
            val method = line.substringBefore(' ')
            // A line with no space gives null arguments, not an empty string.
            val arguments = line.substringAfter(' ', "").ifEmpty { null }
            val replies = mutableListOf<String>()
            channel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { replies.add("success: $result") }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    replies.add("error: $errorCode ($errorMessage)")
                }
                override fun notImplemented() { replies.add("not implemented") }
            })
            // Waits up to 20 seconds for a reply. The main looper is run every 20 ms so that
            // replies posted to it can arrive. If none comes in time, "no reply" is printed.
            val end = System.currentTimeMillis() + 20_000
            while (replies.isEmpty() && System.currentTimeMillis() < end) idle(20)
            // A short extra wait lets follow-up work of the call run before the next line is sent.
            idle(100)
            println("> $line\n  ${replies.ifEmpty { listOf("no reply") }.joinToString("\n  ")}")
        }

        // The app goes to the background; the periodic work sends what is still queued.
        activity.pause().stop()
        // Five rounds of idling and running the "faster_analytics_requests" work give the pause
        // and stop time to be sent.
        repeat(5) {
            idle(300)
            WorkManager.getInstance(app).runNow("faster_analytics_requests")
        }
        println("\nThe replacement server received:")
        server.received().forEach { println("${it.method} /${it.path}\n  ${it.body}") }
        server.close()
        ntp.close()
    }

    /**
     * Runs the pending main-looper tasks, sleeps so background threads can progress, then runs
     * what they posted meanwhile.
     */
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
