package app.braze

import org.json.JSONObject

/**
 * Class used to represent push click events' data.
 *
 * Contains campaignId for push click events
 */
class PushClickEvent
/**
 * Only the factory can create instances, so data always holds a "cid" entry.
 */
private constructor(type: EventType, data: JSONObject) : BaseEvent(type, data) {
    companion object Factory {
        fun createForCampaign(campaignId: String): PushClickEvent {
            val data = JSONObject()
            // The campaign ID goes under the short key "cid", which getCampaignId reads back.
            data.put("cid", campaignId)
            return PushClickEvent(EventType.PUSH_CLICKED, data)
        }

        /**
         * Throws JSONException if the event's data has no "cid" string.
         */
        fun getCampaignId(event: AppEvent): String {
            return event.data.getString("cid")
        }
    }
}
