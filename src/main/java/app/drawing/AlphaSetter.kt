package app.drawing

import android.graphics.Canvas

object AlphaSetter : (Canvas, CanvasPaint, Int) -> Unit {
    private fun applyAlpha(canvas: Canvas, paint: CanvasPaint, t: Int) {
        // Goes through updateAlpha instead of assigning the paint's alpha directly.
        paint.setTextAlpha(t)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Int) {
        applyAlpha(canvas, paint, t)
    }
}
