/*
 * Reads six numbers, in array order, into a BezierCurveTo's constructor; a missing or non-numeric
 * entry becomes NaN through optDouble.
 */
package app.drawing

import app.drawing.Canvas2DContext.BezierCurveTo
import org.json.JSONArray

class CubicParser(private val params: JSONArray) : () -> BezierCurveTo {
    override fun invoke() = BezierCurveTo(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        params.optDouble(3).toFloat(),
        params.optDouble(4).toFloat(),
        params.optDouble(5).toFloat(),
    )
}
