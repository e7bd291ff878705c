/*
 * Builds an analytics event for one remote config fetch, filling in its three fields when the
 * object is created.
 */
package app.analytics.event

import app.analytics.EventBuilder

class RemoteConfigFetchEvent(
    latency: Long?,
    contentLength: Int?,
    success: Boolean
): EventBuilder(EVENT_TYPE, 0) {

    /**
     * Latency and content length are nullable and are passed to put unchanged, while success is
     * always a non-null flag.
     */
    init {
        put(LATENCY, latency)
        put(CONTENT_LENGTH, contentLength)
        put(SUCCESS, success)
    }

    companion object {

        private const val EVENT_TYPE: String = "faster_rc_fetch"
        private const val LATENCY: String = "latency"
        private const val CONTENT_LENGTH: String = "contentLength"
        private const val SUCCESS: String = "success"

    }

}
