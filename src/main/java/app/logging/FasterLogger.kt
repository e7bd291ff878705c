/*
 * Forwards log calls at five severity levels to the shared LogHelper.log, passing the message and
 * optional throwable unchanged. Error calls also carry a fixed tag, and settings adjusts the
 * logger's level.
 */
package app.logging

import common.LogHelper

internal object FasterLogger {
  val settings = LogSettings()

  fun logVerbose(message: String, throwable: Throwable? = null) {
    LogHelper.log.verbose(message, throwable)
  }

  fun logDebug(message: String, throwable: Throwable? = null) {
    LogHelper.log.debug(message, throwable)
  }

  fun logInfo(message: String, throwable: Throwable? = null) {
    LogHelper.log.info(message, throwable)
  }

  fun logWarning(message: String, throwable: Throwable? = null) {
    LogHelper.log.warning(message, throwable)
  }

  fun logError(message: String, throwable: Throwable? = null) {
    LogHelper.log.error(message, throwable, "FASTER ANALYTICS")
  }
}
