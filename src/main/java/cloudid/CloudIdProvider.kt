/*
 * Defines a chain of cloud id providers. Each link tries its own source in findCloudId and, when
 * that fails, findCloudIdWithFallback hands the same context and listener to the next link, which
 * is set by the constructor or by setNext.
 */
package cloudid

import android.content.Context
import app.logging.FasterLogger

internal sealed class CloudIdProvider(
    private var next: CloudIdProvider? = null
) {

    protected abstract fun findCloudId(
        context: Context,
        listener: Listener?
    ): String?

    protected fun findCloudIdWithFallback(
        context: Context,
        listener: Listener?
    ): String? = (next ?: run { listener?.onMissing(); return null })
        .also { FasterLogger.logDebug("${this.javaClass.simpleName} failed, trying ${it.javaClass.simpleName}...") }
        .let {
            // With no next link the listener gets onMissing and null is returned. If the next link
            // throws, that link's own successor is tried instead, so one broken source is skipped
            // rather than ending the search.
            try {
                it.findCloudId(context, listener)
            } catch (ex: Exception) {
                it.findCloudIdWithFallback(context, listener)
            }
        }

    fun setNext(cloudProvider: CloudIdProvider?) {
        next = cloudProvider
    }

    internal interface Listener {
        fun onFound(cloudId: String)

        fun onMissing()
    }
}
