package app.action

import org.json.JSONArray

/**
 * Builds the action for one {method, data} canvas call.
 */
interface ActionFactory {
    fun create(method: String, data: JSONArray): CanvasAction
}
