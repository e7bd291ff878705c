package http

import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import httpmodel.HttpResponse
import wm.w_2
import java.io.IOException

interface HttpClient {
    /**
     * Sends a GET request to the given URL.
     */
    operator fun get(httpUrl: w_2): HttpResponse

    /**
     * Executes a request
     *
     * @param request data and method to communicate with the backend.
     * @param baseUrl url with which the request will be sent.
     */
    @Throws(IOException::class)
    fun execute(request: FasterRequest, baseUrl: String): HttpResponse
}
