/*
 * Filters SDK log messages by level and writes them to android.util.Log. Each Backend method pairs
 * a java.util.logging Level with a Log priority, and write compares that Level with the one held
 * in Settings. Settings starts at ALL, so every message is written until setLevel is called.
 */
package common

import android.util.Log
import java.util.logging.Level

/**
 * Backend of [app.logging.FasterLogger]: writes to android.util.Log the messages at or above the
 * level set through [app.logging.LogSettings].
 */
object LogHelper {
    val log = Backend()

    class Backend {
        private val settings = Settings()

        fun settings(): Settings = settings

        fun verbose(message: String, throwable: Throwable?) = write(Level.FINEST, Log.VERBOSE, TAG, message, throwable)

        fun debug(message: String, throwable: Throwable?) = write(Level.FINE, Log.DEBUG, TAG, message, throwable)

        fun info(message: String, throwable: Throwable?) = write(Level.INFO, Log.INFO, TAG, message, throwable)

        fun warning(message: String, throwable: Throwable?) = write(Level.WARNING, Log.WARN, TAG, message, throwable)

        // Only error takes the caller's tag; the other levels always write under TAG.
        fun error(message: String, throwable: Throwable?, tag: String) = write(Level.SEVERE, Log.ERROR, tag, message, throwable)

        private fun write(level: Level, priority: Int, tag: String, message: String, throwable: Throwable?) {
            // Messages are dropped when logging is OFF or when they rank below the set level. For
            // example, with the level at INFO (800), debug maps to FINE (500) and is dropped,
            // while warning (900) is written.
            if (settings.level == Level.OFF || level.intValue() < settings.level.intValue()) return
            // A throwable's stack trace goes after a newline in the same log entry, so one call
            // writes one entry.
            Log.println(priority, tag, throwable?.let { message + "\n" + Log.getStackTraceString(it) } ?: message)
        }
    }

    class Settings {
        var level: Level = Level.ALL
            private set

        fun setLevel(level: Level) {
            this.level = level
        }
    }

    private const val TAG = "Faster"
}
