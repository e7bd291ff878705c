package app.info

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ApiRequestBuilder {
    /**
     * Mutable, and read on every build, so changing it affects every later request URL.
     */
    var host = "env-var.remote-config.example"

    /**
     * HttpUrl.Builder percent-encodes the three values. For example, app version "1.2 beta"
     * becomes "1.2%20beta". The application key is sent as a query parameter, not as a header.
     * A base URL set by the host app replaces the scheme, host and port.
     */
    fun buildRequest(appVersion: String, systemVersion: String, applicationKey: String, baseUrl: String? = null): HttpUrl {
        return (baseUrl?.toHttpUrl()?.newBuilder() ?: HttpUrl.Builder()
            .scheme("https")
            .host(host))
            .addPathSegment("v1")
            .addQueryParameter("app-version", appVersion)
            .addQueryParameter("system-version", systemVersion)
            .addQueryParameter("X-fstr-application-key", applicationKey)
            .build()
    }
}
