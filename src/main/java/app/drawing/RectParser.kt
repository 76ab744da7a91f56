/*
 * Reads four numbers, in array order, into the RectParams that AddRectOp adds to the path; missing
 * entries become NaN through optDouble.
 */
package app.drawing

import app.drawing.Canvas2DContext.RectParams
import org.json.JSONArray

class RectParser(private val params: JSONArray) : () -> RectParams {
    override fun invoke() = RectParams(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        params.optDouble(3).toFloat(),
    )
}
