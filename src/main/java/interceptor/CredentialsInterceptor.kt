package interceptor

import app.sdk.SdkConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the application key and secret of the host app with every request.
 */
class CredentialsInterceptor(private val credentials: SdkConfig) : Interceptor {
    /**
     * header() replaces any value already set under these names, so each is sent once.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("X-fstr-application-key", credentials.applicationKey)
                .header("X-fstr-application-secret", credentials.secret)
                .build()
        )
}
