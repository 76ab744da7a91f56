/*
 * Builds an Arc from a JSON array of three plain numbers, two angles read in radians and turned
 * into degrees, and a counterclockwise flag at index 5 that defaults to false; the last Arc value
 * is a sweep derived from the two angles.
 */
package app.drawing

import app.drawing.Canvas2DContext.Arc
import org.json.JSONArray

class ArcParamsParser(private val params: JSONArray) : () -> Arc {
    override fun invoke() = Arc(
        params.optDouble(0).toFloat(),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        Math.toDegrees(params.optDouble(3) % 360).toFloat(),
        run {
            val end = Math.toDegrees(params.optDouble(4) % 360).toFloat()
            val antiCW = params.optBoolean(5)
            val startOffset = end - (Math.toDegrees(params.optDouble(3) % 360).toFloat())
            // Sweep angle: a whole number of turns becomes one full turn in the drawing direction
            if (startOffset == 0f) {
                // Equal start and end angles give no sweep at all, whichever direction is asked
                // for.
                0f
            } else {
                // Kotlin's float % keeps the sign of startOffset, so start 0 and end 90 degrees
                // gives diff 90: clockwise (90+360)%360 = 90, counterclockwise (90-360)%360 =
                // -270.
                val diff = startOffset % 360
                if (diff == 0f || (!antiCW && startOffset > 360f)) {
                    if (antiCW) -360f else 360f
                } else {
                    if (antiCW) (diff - 360) % 360 else (diff + 360) % 360
                }
            }
        }
    )
}
