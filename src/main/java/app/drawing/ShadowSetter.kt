package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.ShadowParams

object ShadowSetter : (Canvas, CanvasPaint, ShadowParams) -> Unit {
    private fun applyShadow(canvas: Canvas, paint: CanvasPaint, t: ShadowParams) {
        // Radius, offsets and colour are handed to the paint's shadow layer.
        paint.setShadowLayer(t.radius, t.dx, t.dy, t.color)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: ShadowParams) {
        applyShadow(canvas, paint, t)
    }
}
