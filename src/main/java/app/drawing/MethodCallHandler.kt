package app.drawing

import app.action.CanvasAction
import app.action.CanvasActionFactory
import org.json.JSONArray

class MethodCallHandler(private val action: (String, JSONArray) -> CanvasAction) : CanvasActionFactory {
    override fun create(method: String, data: JSONArray): CanvasAction {
        // Records the method name on each created action so it knows which call built it.
        val result = action.invoke(method, data)
        result.setMethod(method)
        return result
    }
}
