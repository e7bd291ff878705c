package device

import okhttp3.OkHttpClient

/**
 * Where the platform's TLS needs no help, as on every release the SDK supports now, the builder is
 * used as it is.
 */
internal object ClientCompat {
    /**
     * Returns the very builder it was given, so callers can keep chaining on it.
     */
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
}
