package config.model

/**
 * A config as read by the host app, with what tells which condition and allocation served it.
 */
data class RemoteConfig(
    val key: String,
    val conditionId: String?,
    val conditionName: String?,
    val updatedAt: String?,
    val fetchedAt: String?,
    val allocationKey: String?,
    val allocationId: String?,
    val samplingRate: Double? = null,
)
