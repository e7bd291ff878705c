package analytics.core

import app.analytics.EventBuilder

/**
 * Tracked on each return to the foreground; tells whether an earlier session event was sent.
 */
internal class SessionEvent(sessionSent: Boolean) : EventBuilder("session", 1) {
    /**
     * This dimension is always present, because put drops only null values.
     */
    init {
        put("sessionSent", sessionSent)
    }
}
