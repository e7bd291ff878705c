// STAND-IN for the product's own backend (events, remote config and environment variables), which
// cannot be had: one small working server on this machine. It answers from the data file it is
// given, checks the application key (and, for events, the secret), and keeps every request it
// receives, un-gzipped, so a run can show them. The HTTP part is OkHttp's MockWebServer.
package faster.server

import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.Dispatcher as MockDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.GzipSource
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

class ReplacementServer(private val data: JSONObject) : AutoCloseable {

    /** A request as received: the body is the un-gzipped text. */
    data class Received(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        fun json(): JSONObject = JSONObject(body)
    }

    private val server = MockWebServer()
    private val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())
    private var lastFetchedAt = 0L

    init {
        server.dispatcher = object : MockDispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    /** Starts on a free port of this machine and returns the base URL, ending with '/'. */
    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    fun received(): List<Received> = synchronized(received) { received.toList() }

    fun received(pathPrefix: String): List<Received> = received().filter { it.path.startsWith(pathPrefix) }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty().removePrefix("/")
        val body = if (request.getHeader("Content-Encoding") == "gzip") {
            GzipSource(request.body).buffer().readUtf8()
        } else {
            request.body.readUtf8()
        }
        received.add(Received(request.method.orEmpty(), path + (request.requestUrl?.encodedQuery?.let { "?$it" } ?: ""),
            request.headers.associate { it.first to it.second }, body))
        return when {
            path == "v1" && request.method == "GET" -> envVars(request)
            !authorized(request) -> MockResponse().setResponseCode(403)
            path == "v2/schemas" && request.method == "POST" -> schemas(JSONObject(body))
            path == "v3/event" && request.method == "POST" -> events(JSONObject(body))
            path.matches(EVENTS_PATHS) -> json(201, JSONObject().put("status", "ok"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun application(key: String?): JSONObject? = key?.let { data.optJSONObject("applications")?.optJSONObject(it) }

    private fun authorized(request: RecordedRequest): Boolean =
        application(request.getHeader("X-fstr-application-key"))?.optString("secret") == request.getHeader("X-fstr-application-secret")

    /** The first entry of the application whose versions match the query; a missing version matches any. */
    private fun envVars(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val key = url.queryParameter("X-fstr-application-key")
        val entries = application(key)?.optJSONArray("envVars") ?: return MockResponse().setResponseCode(401)
        val entry = (0 until entries.length()).map { entries.getJSONObject(it) }.firstOrNull {
            it.optString("appVersion", url.queryParameter("app-version")!!) == url.queryParameter("app-version") &&
                it.optString("systemVersion", url.queryParameter("system-version")!!) == url.queryParameter("system-version")
        } ?: return MockResponse().setResponseCode(404)
        return json(200, JSONObject().put("data", entry.getJSONObject("values")))
    }

    /** The schemas of the data file, only those asked for when the body names some. */
    private fun schemas(body: JSONObject): MockResponse {
        val all = data.optJSONObject("schemas") ?: JSONObject()
        val asked = body.optJSONArray("schemas")?.let { names -> (0 until names.length()).map { names.getString(it) } }
        val answer = JSONObject()
        all.keys().forEach { name -> if (asked == null || name in asked) answer.put(name, all.getJSONObject(name)) }
        return json(200, JSONObject().put("data", answer).put("fetchedAt", fetchTime()))
    }

    /** Rejects the events with an empty type, as the events API does, in an errors list. */
    private fun events(body: JSONObject): MockResponse {
        val events = body.optJSONArray("events") ?: JSONArray()
        val errors = JSONArray()
        for (i in 0 until events.length()) {
            if (events.getJSONObject(i).optString("type").isBlank()) {
                errors.put(JSONObject().put("message", "Invalid event:\n  - Event type must not be empty (event $i)"))
            }
        }
        return json(201, JSONObject().put("errors", errors))
    }

    /** Each fetch gets a later time than the one before, in milliseconds. */
    @Synchronized
    private fun fetchTime(): String {
        lastFetchedAt = maxOf(System.currentTimeMillis(), lastFetchedAt + 1)
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(lastFetchedAt))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private val EVENTS_PATHS = Regex("v3/(device|device/[^/]+|session|session/[^/]+|session/[^/]+/close)")

        fun fromFile(file: File) = ReplacementServer(JSONObject(file.readText()))
    }
}
