package app.debug

import diagnostics.DebugMode

object DebugLog {
    @JvmStatic
    fun logDebug(message: Any?) {
        // The message is only formatted; nothing is written out
        if (DebugMode.isEnabled() && message != null) {
            message.toString()
        }
    }
}
