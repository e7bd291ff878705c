package http

import android.content.Context
import android.os.SystemClock
import auth.Credentials
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import device.ClientCompat
import device.installTlsSupport
import device.isNetworkException
import httpmodel.HttpConfiguration
import httpmodel.HttpResponse
import interceptor.CredentialsInterceptor
import interceptor.NetworkInterceptor
import nh.v_2
import util.LogHelper
import util.gzip
import wm.b0_2
import wm.c0_2
import wm.c_2
import wm.w_2
import wm.y_2
import wm.z_2
import java.io.IOException
import java.util.concurrent.TimeUnit

class FasterHttpClient private constructor(
    credentials: Credentials,
    configuration: HttpConfiguration,
    moshi: v_2,
) : HttpClient {

    private val client: z_2
    private val adapter = moshi.d(Map::class.java)

    init {
        val builder = z_2().D()
        // The cache is set only when the configuration provides one.
        configuration.cache?.let {
            builder.d(c_2(it.directory, it.maxSize))
        }
        val unit = TimeUnit.SECONDS

        // All three timeouts are read as seconds, so a value of 10 means ten seconds.
        client = ClientCompat.configure(
            builder
                .e(configuration.connectTimeout, unit)
                .J(configuration.readTimeout, unit)
                .V(configuration.writeTimeout, unit)
                .K(configuration.retryOnConnectionFailure)
                .b(NetworkInterceptor())
                .a(CredentialsInterceptor(credentials))
                .configureBuilder()
        ).c()

        LogHelper.info("Service loaded: HTTP Client")
    }

    override operator fun get(httpUrl: w_2) =
        b0_2.a_2()
            .n(httpUrl.r())
            .f(HttpMethod.GET.name, null)
            .b()
            .httpResponse()

    @Throws(IOException::class)
    override fun execute(request: FasterRequest, baseUrl: String) = request.buildRequest(baseUrl).httpResponse()

    // Returns the builder unchanged.
    private fun z_2.a_2.configureBuilder(): z_2.a_2 = this

    @Throws(IOException::class)
    private fun FasterRequest.buildRequest(baseUrl: String) =
        b0_2.a_2()
            .m(baseUrl + path)
            .f(method.name, buildRequestBody())
            .d("Content-Encoding", "gzip")
            .apply {
                // Each pair is added as a header, so repeated names are kept as separate headers.
                headers?.forEach { header ->
                    a(header.first, header.second)
                }
            }
            .b()

    /**
     * Calling this never throws: every failure is logged and turned into a response with code 0.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun b0_2.httpResponse(): HttpResponse {
        val start = SystemClock.elapsedRealtime()
        val requestExecution = runCatching {
            val response = client.a(this).m()
            // Duration is the elapsed-real-time gap, so a call started at 1000 that returns at
            // 1250 reports 250 ms.
            val end = SystemClock.elapsedRealtime()
            HttpResponse(
                responseCode = response.k(),
                errorMessage = response.a()?.k(),
                duration = end - start
            )
        }.onFailure { error ->
            if (error.isNetworkException()) {
                LogHelper.warn("network connectivity false", error)
            } else {
                LogHelper.error("Error while executing request", error)
            }
        }.getOrElse {
            val end = SystemClock.elapsedRealtime()
            // Code 0 marks a failed execution, and its duration covers the time until the failure.
            HttpResponse(
                responseCode = 0,
                errorMessage = null,
                duration = end - start
            )
        }

        return requestExecution
    }

    @Throws(IOException::class)
    private fun FasterRequest.buildRequestBody(): c0_2? =
        body?.let {
            val requestBodyAsString = adapter.f(it)
            LogHelper.debug(requestBodyAsString)
            // The JSON is gzipped before sending, to match the Content-Encoding header.
            requestBodyAsString.toByteArray().gzip()
        }?.let {
            c0_2.a.c(y_2.e.b("application/json"), it)
        }

    companion object {
        private var instance: HttpClient? = null

        fun getOrCreate(
            context: Context,
            httpConfiguration: HttpConfiguration = HttpConfiguration(),
            credentials: Credentials = Credentials.fromContext(context),
            moshi: v_2,
        ) : HttpClient {
            // Only the first call's context, configuration, credentials and moshi are used; later
            // arguments are ignored. The check is not synchronized.
            if (instance == null) {
                // TLS support is installed once, before the first client is built.
                installTlsSupport(context)
                instance = FasterHttpClient(credentials, httpConfiguration, moshi)
            }
            return instance!!
        }
    }
}
