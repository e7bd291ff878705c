/*
 * Holds one shared error logger and a callback; assigning a non-null logger runs the callback, so
 * setCallback must be called first for it to fire.
 */
package redaction

import kotlin.properties.Delegates

internal object ErrorLoggerHolder {

    private var callback: (() -> Unit)? = null

    // Runs the callback whenever a logger is set
    var fasterErrorLogger: FasterErrorLogger? by Delegates.observable(null) { _, _, newValue ->
        if (newValue != null) {
            callback?.invoke()
        }
    }

    fun getCallback(): (() -> Unit)? {
        return callback
    }

    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }
}
