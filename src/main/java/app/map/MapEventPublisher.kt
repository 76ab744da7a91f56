/*
 * Publishes service and map events through the shared EventLogger. A map event is sent as one JSON
 * string holding mapId, eventName, an optional nested detail and any params keys, with the map id
 * also passed separately in an options object.
 */
package app.map

import app.event.EventParamsBuilder
import app.events.EventLogger
import org.json.JSONObject

object MapEventPublisher {
    fun publishServiceEvent(event: String, params: String) {
        EventLogger.instance.notifyServiceSubscribeHandler(event, params, 0, EventParamsBuilder.Companion.buildServiceParams(event, params, 0))
    }

    fun publishMapEvent(mapId: String, eventName: String, detail: JSONObject? = null, params: JSONObject? = null) {
        val event = "custom_event_onMapTask"
        val eventParams = buildEventJson(mapId, eventName, detail, params)
        val options = JSONObject().apply { put("mapId", mapId) }
        EventLogger.instance.notifyPageSubscribeHandler(event, eventParams, null, EventParamsBuilder.Companion.buildPageParams(event, eventParams, null), options)
    }

    private fun buildEventJson(
            mapId: String,
            eventName: String,
            detail: JSONObject?,
            params: JSONObject?
    ): String {
        val json = JSONObject()
        json.put("mapId", mapId)
        json.put("eventName", eventName)
        // Detail stays nested under its own key, while params are merged flat below.
        detail?.let {
            json.put("detail", it)
        }
        params?.let {
            val keys = it.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Params keys go in at top level after the fixed fields, so a params key named
                // eventName, for example, replaces the given event name.
                json.put(key, it[key])
            }
        }
        return json.toString()
    }
}
