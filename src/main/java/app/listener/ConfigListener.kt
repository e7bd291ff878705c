package app.listener

/**
 * Told each time fetched environment variables are stored.
 */
interface ConfigListener {
    /**
     * Listeners are kept in a set ordered by identity hash, so adding the same one twice has no
     * effect.
     */
    fun onEnvVariablesChanged(values: Map<String, String>)
}
