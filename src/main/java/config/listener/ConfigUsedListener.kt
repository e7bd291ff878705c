package config.listener

/**
 * Told each time a config is reported as used.
 */
interface ConfigUsedListener {
    fun onConfigUsed(key: String, conditionName: String?)
}
