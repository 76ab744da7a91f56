package app.drawing

import app.drawing.Canvas2DContext.Point
import org.json.JSONArray

class LineToPointParser(private val params: JSONArray) : () -> Point {
    /**
     * Missing coordinates default to 0, unlike the NaN defaults in other parsers.
     */
    override fun invoke() = Point(
        params.optDouble(0, 0.0).toFloat(),
        params.optDouble(1, 0.0).toFloat(),
    )
}
