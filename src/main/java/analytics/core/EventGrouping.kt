/*
 * Turns one grouped entry of event records into the list of event data those records carry, in the
 * same order.
 */
package analytics.core

import app.analytics.request.EventData
import app.analytics.request.EventRecord
import java.util.UUID

internal fun Map.Entry<Triple<UUID, String?, UUID>, List<EventRecord>>.toEvents(): List<EventData> =
    value.map { it.eventData }
