/*
 * Creates canvas actions through a lambda, then sets each action's name to the method string,
 * replacing any name the lambda gave it.
 */
package app.drawing

import app.action.CanvasAction
import app.action.ActionFactory
import org.json.JSONArray

class MethodCallHandler(private val action: (String, JSONArray) -> CanvasAction) : ActionFactory {
    override fun create(method: String, data: JSONArray): CanvasAction {
        val result = action.invoke(method, data)
        result.name = method
        return result
    }
}
