/*
 * Rotates the canvas by the angle found at index 0 of the array.
 */
package app.drawing

import android.graphics.Canvas
import app.display.NumberUtils
import org.json.JSONArray

class RotateAction(private val array: JSONArray) :
    Canvas2DContext.ExtraAction<Float>() {

    /**
     * The angle arrives in radians and Canvas.rotate takes degrees, so 1.5708 becomes about 90.
     */
    override fun createExtra(): Float {
        val value = NumberUtils.or(array.optDouble(0), 0)
        return Math.toDegrees(value.toDouble()).toFloat()
    }

    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, t: Float) {
        canvas.rotate(t)
    }
}
