package http

import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import app.http.HttpResponse
import okhttp3.HttpUrl
import java.io.IOException

interface HttpClient {
    /**
     * Sends a GET request to the given URL.
     */
    operator fun get(httpUrl: HttpUrl): HttpResponse

    /**
     * Executes a request
     *
     * @param request data and method to communicate with the backend.
     * @param baseUrl url with which the request will be sent.
     */
    @Throws(IOException::class)
    fun execute(request: FasterRequest, baseUrl: String): HttpResponse
}
