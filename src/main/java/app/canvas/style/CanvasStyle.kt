/*
 * Defines the common shape of a canvas paint style: each subclass applies itself to a
 * CanvasPaint's fill or stroke side and can release resources through recycle. The StyleFactory
 * companion reads the kind from element 0 of a JSON array and builds the matching subclass. It
 * keeps that kind string in type so subclasses can branch on it.
 */
package app.canvas.style

import android.content.Context
import app.drawing.Canvas2DContext
import app.drawing.CanvasPaint
import org.json.JSONArray

abstract class CanvasStyle(val canvasContext: Canvas2DContext, val type: String) {

    abstract fun applyToFill(context: Context, paint: CanvasPaint)

    abstract fun applyToStroke(context: Context, paint: CanvasPaint)

    abstract fun recycle()

    companion object StyleFactory {

        fun create(canvasContext: Canvas2DContext, style: JSONArray): CanvasStyle {
            return when (val type = style.getString(0)) {
                "pattern" -> {
                    PatternStyle(canvasContext, type, style.getString(1), style.getString(2))
                }
                "linear", "radial" -> {
                    GradientStyle(canvasContext, type, style.optJSONArray(1), style.optJSONArray(2))
                }
                "normal" -> {
                    SolidColorStyle(canvasContext, type, style.getJSONArray(1))
                }
                else -> {
                    throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
                }
            }
        }
    }
}
