package app.drawing

import android.graphics.Canvas

object AlphaSetter : (Canvas, CanvasPaint, Int) -> Unit {
    private fun applyAlpha(canvas: Canvas, paint: CanvasPaint, t: Int) {
        // Goes through setGlobalAlpha instead of assigning the paint's alpha directly.
        paint.setGlobalAlpha(t)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Int) {
        applyAlpha(canvas, paint, t)
    }
}
