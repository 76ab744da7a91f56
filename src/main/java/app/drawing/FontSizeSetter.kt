/*
 * Writes the float straight to paint.textSize with no check, unlike TextSizeSetter, which ignores
 * non-positive sizes.
 */
package app.drawing

import android.graphics.Canvas

object FontSizeSetter : (Canvas, CanvasPaint, Float) -> Unit {
    private fun applyFontSize(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.textSize = t
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        applyFontSize(canvas, paint, t)
    }
}
