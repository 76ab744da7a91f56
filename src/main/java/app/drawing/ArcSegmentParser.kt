/*
 * Reads five numbers, in array order, into an ArcTo; a missing or non-numeric entry becomes NaN
 * through optDouble.
 */
package app.drawing

import app.drawing.Canvas2DContext.ArcTo
import org.json.JSONArray

class ArcSegmentParser(private val params: JSONArray) : () -> ArcTo {
    override fun invoke() = ArcTo(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        params.optDouble(3).toFloat(),
        params.optDouble(4).toFloat(),
    )
}
