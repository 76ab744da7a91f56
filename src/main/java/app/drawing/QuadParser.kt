/*
 * Reads four numbers, in array order, into a QuadraticCurveTo; a missing or non-numeric entry
 * becomes NaN through optDouble.
 */
package app.drawing

import app.drawing.Canvas2DContext.QuadraticCurveTo
import org.json.JSONArray

class QuadParser(private val params: JSONArray) : () -> QuadraticCurveTo {
    override fun invoke() = QuadraticCurveTo(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        params.optDouble(3).toFloat(),
    )
}
