package sdk.shared.core.common.model

import java.util.Date

/**
 * What every queued request carries.
 */
interface Payload {
    /**
     * As a list of pairs, headers keep their order and may repeat a name.
     */
    val headers: List<Pair<String, String>>?
    val body: Map<String, Any>?
    val createdAt: Date
}
