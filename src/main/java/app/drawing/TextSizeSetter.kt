/*
 * Applies only positive sizes, so TextSizeParser's -1 fallback, zero and NaN all leave textSize
 * unchanged.
 */
package app.drawing

import android.graphics.Canvas

object TextSizeSetter : (Canvas, CanvasPaint, Float) -> Unit {
    private fun applyTextSize(canvas: Canvas, paint: CanvasPaint, t: Float) {
        if (t > 0) {
            paint.textSize = t
        }
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Float) {
        applyTextSize(canvas, paint, t)
    }
}
