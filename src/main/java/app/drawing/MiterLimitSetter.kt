/*
 * Sets paint.strokeMiter to the given float unchanged, with no range check before it reaches the
 * paint.
 */
package app.drawing

import android.graphics.Canvas

object MiterLimitSetter : (Canvas, CanvasPaint, Float) -> Unit {
    private fun applyMiterLimit(canvas: Canvas, paint: CanvasPaint, t: Float) {
        paint.strokeMiter = t
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        applyMiterLimit(canvas, paint, t)
    }
}
