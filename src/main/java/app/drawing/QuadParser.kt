package app.drawing

import app.drawing.Canvas2DContext.QuadraticBezier
import org.json.JSONArray

class QuadParser(private val params: JSONArray) : () -> QuadraticBezier {
    /**
     * Four numbers from indices 0 to 3; missing ones become NaN.
     */
    override fun invoke() = QuadraticBezier(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        params.optDouble(3).toFloat(),
    )
}
