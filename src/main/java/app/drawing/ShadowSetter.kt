/*
 * Applies a ShadowLayer to the paint by calling setShadowLayer with its radius, x offset, y offset
 * and color, in that order.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.ShadowLayer

object ShadowSetter : (Canvas, CanvasPaint, ShadowLayer) -> Unit {
    private fun applyShadow(canvas: Canvas, paint: CanvasPaint, t: ShadowLayer) {
        paint.setShadowLayer(t.radius, t.dx, t.dy, t.shadowColor)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: ShadowLayer) {
        applyShadow(canvas, paint, t)
    }
}
