/*
 * Ranks cache entries by level, each with a retention period in days.
 */
package http

import com.squareup.moshi.JsonClass
import java.util.concurrent.TimeUnit

@JsonClass(generateAdapter = false)
enum class CachePriority(
    val level: Int,
    ttlInDays: Int) {
    DISPOSABLE(0, 28),
    LOW(100, 28),
    NORMAL(500, 56),
    HIGH(750, 84),
    ESSENTIAL(999, 84);

    /**
     * For example, NORMAL's 56 days becomes 4,838,400,000 ms.
     */
    val ttlInMillis: Long = TimeUnit.DAYS.toMillis(ttlInDays.toLong())

}
