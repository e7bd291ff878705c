package analytics.queue

import app.http.HttpResponse

// handles the response of a request
interface RequestHandler {
  /**
   * Called with the HTTP response of a request sent from the queue.
   */
  fun handle(response: HttpResponse)
}
