package app.fetch

/**
 * What one fetch of the environment variables gave: the values, or null when nothing came, and
 * whether the fetch succeeded.
 */
class FetchResult(val values: Map<String, String>?, val success: Boolean)
