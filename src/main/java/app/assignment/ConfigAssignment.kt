package app.assignment

/**
 * Class representing a configuration assignment.
 *
 * @param key The key of the configuration.
 * @param value The value of the configuration.
 * @param conditionId The ID of the condition associated with this assignment.
 * @param updatedAt The timestamp when the configuration was last updated.
 * @param conditionName The name of the condition associated with this assignment.
 * @param fetchedAt The timestamp when the configuration was fetched.
 * @param allocationKey The key of the allocation associated with this assignment.
 * @param allocationId The ID of the allocation associated with this assignment.
 * @param eventSampling The event sampling setting for this assignment.
 */
class ConfigAssignment(
    val key: String,
    val value: String,
    val conditionId: String,
    val updatedAt: String,
    val conditionName: String,
    val fetchedAt: String?,
    val allocationKey: String?,
    val allocationId: String?,
    val eventSampling: String?
)
