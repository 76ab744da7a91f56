package app.event

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the form in which EventLogger records an event: its name, its params and where it goes.
 */
class EventParamsBuilder {

    companion object {

        fun buildServiceParams(event: String, params: String, viewId: Int): JSONObject =
            build(event, params).put("viewId", viewId)

        fun buildPageParams(event: String, params: String, viewIds: IntArray?): JSONObject =
            build(event, params).put("viewIds", viewIds?.let { JSONArray(it.toList()) })

        fun buildInvokeParams(event: String, params: String?, callbackId: String?): JSONObject =
            build(event, params).put("callbackId", callbackId)

        fun buildPublishParams(event: String, data: List<String>): JSONObject =
            build(event, JSONArray(data))

        private fun build(event: String, params: Any?): JSONObject =
            JSONObject().put("event", event).put("params", params)
    }
}
