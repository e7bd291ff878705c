package lib.sdk.common.core.config.api.model

/**
 * Marks the bodies posted to the remote config API.
 */
interface ApiBody
