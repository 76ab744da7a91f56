/*
 * Reads x and y from the first two entries into a To, defaulting to 0 for a missing or non-numeric
 * value.
 */
package app.drawing

import app.drawing.Canvas2DContext.To
import org.json.JSONArray

class LineToPointParser(private val params: JSONArray) : () -> To {
    override fun invoke() = To(
        params.optDouble(0, 0.0).toFloat(),
        params.optDouble(1, 0.0).toFloat(),
    )
}
