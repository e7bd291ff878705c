package interceptor

import network.NetworkFailureException
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Marks a failure on the wire as a [NetworkFailureException].
 */
class NetworkInterceptor : Interceptor {
    /**
     * Only an IOException is wrapped. The wrapper is itself an IOException, so callers that catch
     * IOException still catch it.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            throw NetworkFailureException(e)
        }
}
