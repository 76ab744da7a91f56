/*
 * Assigns the given float to paint.strokeWidth as is, with no validation of zero, negative or NaN
 * values.
 */
package app.drawing

import android.graphics.Canvas

object StrokeWidthSetter : (Canvas, CanvasPaint, Float) -> Unit {
    private fun applyStrokeWidth(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.strokeWidth = t
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        applyStrokeWidth(canvas, paint, t)
    }
}
