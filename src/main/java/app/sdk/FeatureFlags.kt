/*
 * Holds a single global on/off switch, which Java code reads directly as a field.
 */
package app.sdk

object FeatureFlags {
    @JvmField
    var enabled: Boolean = false

    fun isEnabled(): Boolean {
        return enabled
    }
}
