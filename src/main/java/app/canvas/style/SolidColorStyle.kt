/*
 * Holds one fixed colour, built once when the style is created, and sets it as the paint's fill or
 * stroke colour; recycle has nothing to release.
 */
package app.canvas.style

import android.content.Context
import android.graphics.Color
import app.display.JsonUtils
import app.drawing.Canvas2DContext
import app.drawing.CanvasPaint
import org.json.JSONArray

/**
 * 实色样式。
 */
class SolidColorStyle(canvasContext: Canvas2DContext, type: String, colorJA: JSONArray) :
    CanvasStyle(canvasContext, type) {

    /**
     * Index 3 of the colour array goes to the alpha argument of Color.argb, and indices 0 to 2 go
     * to red, green and blue.
     */
    private val color: Int = Color.argb(
        JsonUtils.getColorChannel(colorJA, 3),
        JsonUtils.getColorChannel(colorJA, 0),
        JsonUtils.getColorChannel(colorJA, 1),
        JsonUtils.getColorChannel(colorJA, 2)
    )

    override fun recycle() {
    }

    override fun applyToFill(context: Context, paint: CanvasPaint) {
        paint.setFillColor(color)
    }

    override fun applyToStroke(context: Context, paint: CanvasPaint) {
        paint.setStrokeColor(color)
    }
}
