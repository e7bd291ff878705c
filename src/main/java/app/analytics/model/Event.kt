/*
 * Holds one analytics event as a value: identity, type, revision and dimensions.
 */
package app.analytics.model

import java.util.UUID

data class Event(

    val id: UUID,

    val externalId: String?,

    val type: String,

    val revision: Int,

    val dimensions: Map<String, Any>

)
