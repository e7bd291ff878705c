/*
 * Builds one shared OkHttp client and sends requests through it, returning the status, the body
 * text and the elapsed time. getOrCreate installs TLS support and constructs the client on its
 * first call, then returns that same instance and ignores its arguments. Request bodies are
 * serialised to JSON with Moshi, gzipped and sent with a gzip Content-Encoding header. Failures
 * during the call are logged and returned as code 0 with no body instead of being thrown.
 */
package http

import android.content.Context
import android.os.SystemClock
import app.http.HttpResponse
import app.logging.FasterLogger
import app.sdk.SdkConfig
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import device.ClientCompat
import device.info.installTlsSupport
import device.info.isNetworkException
import network.HttpConfiguration
import interceptor.CredentialsInterceptor
import interceptor.NetworkInterceptor
import com.squareup.moshi.Moshi
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import util.gzip
import java.io.IOException
import java.util.concurrent.TimeUnit

class FasterHttpClient private constructor(
    credentials: SdkConfig,
    configuration: HttpConfiguration,
    moshi: Moshi,
) : HttpClient {

    private val client: OkHttpClient
    /**
     * Serialises request bodies, which are treated as string-keyed maps.
     */
    private val adapter = moshi.adapter<Map<String, Any>>(Map::class.java)

    init {
        val builder = OkHttpClient.Builder()
        // A disk cache is added only when the configuration supplies one.
        configuration.cache?.let {
            builder.cache(Cache(it.directory, it.maxSize))
        }
        // All three timeouts are read as seconds.
        val unit = TimeUnit.SECONDS

        client = ClientCompat.configure(
            builder
                .connectTimeout(configuration.connectTimeout, unit)
                .readTimeout(configuration.readTimeout, unit)
                .writeTimeout(configuration.writeTimeout, unit)
                .retryOnConnectionFailure(configuration.retryOnConnectionFailure)
                .addNetworkInterceptor(NetworkInterceptor())
                .addInterceptor(CredentialsInterceptor(credentials))
                .configureBuilder()
        ).build()

        FasterLogger.logInfo("Service loaded: HTTP Client")
    }

    /**
     * Sends a GET with no body, and a failure yields code 0 rather than an exception.
     */
    override operator fun get(httpUrl: HttpUrl) =
        Request.Builder()
            .url(httpUrl)
            .method(HttpMethod.GET.name, null)
            .build()
            .httpResponse()

    /**
     * Exceptions raised while building the request or its body happen outside httpResponse's
     * runCatching, so they reach the caller.
     */
    @Throws(IOException::class)
    override fun execute(request: FasterRequest, baseUrl: String) = request.buildRequest(baseUrl).httpResponse()

    // Returns the builder unchanged.
    private fun OkHttpClient.Builder.configureBuilder(): OkHttpClient.Builder = this

    @Throws(IOException::class)
    private fun FasterRequest.buildRequest(baseUrl: String) =
        Request.Builder()
            .url(baseUrl + path)
            .method(method.name, buildRequestBody())
            .header("Content-Encoding", "gzip")
            .apply {
                // addHeader appends rather than replaces, so repeated names keep every value.
                headers?.forEach { header ->
                    addHeader(header.first, header.second)
                }
            }
            .build()

    @Suppress("TooGenericExceptionCaught")
    private fun Request.httpResponse(): HttpResponse {
        // elapsedRealtime is monotonic, so the duration is unaffected by wall-clock changes.
        val start = SystemClock.elapsedRealtime()
        return runCatching {
            val response = client.newCall(this).execute()
            val end = SystemClock.elapsedRealtime()
            HttpResponse(
                code = response.code,
                body = response.body?.string(),
                duration = end - start
            )
        }.onFailure { error ->
            if (error.isNetworkException()) {
                FasterLogger.logWarning("network connectivity false", error)
            } else {
                FasterLogger.logError("Error while executing request", error)
            }
        }.getOrElse {
            val end = SystemClock.elapsedRealtime()
            HttpResponse(
                code = 0,
                body = null,
                duration = end - start
            )
        }
    }

    @Throws(IOException::class)
    private fun FasterRequest.buildRequestBody(): okhttp3.RequestBody? =
        body?.let {
            val requestBodyAsString = adapter.toJson(it)
            FasterLogger.logDebug(requestBodyAsString)
            // The JSON text is encoded as UTF-8 bytes before compression. A null body yields no
            // request body.
            requestBodyAsString.toByteArray().gzip()
        }?.let {
            it.toRequestBody("application/json".toMediaType())
        }

    companion object {
        private var instance: HttpClient? = null

        fun getOrCreate(
            context: Context,
            httpConfiguration: HttpConfiguration = HttpConfiguration(),
            credentials: SdkConfig = SdkConfig.getOrCreate(context),
            moshi: Moshi,
        ) : HttpClient {
            // Only the first call's configuration, credentials and moshi are used.
            if (instance == null) {
                context.installTlsSupport()
                instance = FasterHttpClient(credentials, httpConfiguration, moshi)
            }
            return instance!!
        }
    }
}
