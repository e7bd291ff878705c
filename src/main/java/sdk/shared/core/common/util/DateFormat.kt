package sdk.shared.core.common.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * ISO 8601 in UTC with milliseconds; a new formatter each call, as SimpleDateFormat is not
 * thread-safe.
 */
object DateFormat {
    /**
     * For example, epoch 0 formats as 1970-01-01T00:00:00.000Z.
     */
    fun formatter(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
