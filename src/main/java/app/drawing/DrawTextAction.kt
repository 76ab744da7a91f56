/*
 * Draws a text item at its x, with its y moved according to the paint's baseline, using the stroke
 * setup of the paint.
 */
package app.drawing

import android.graphics.Canvas

object DrawTextAction : (Canvas, CanvasPaint, Canvas2DContext.Text) -> Unit {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: Canvas2DContext.Text) {
        canvas.drawText(
            t.text,
            t.x,
            paint.getTextBaselineY(t.y),
            paint.applyStroke()
        )
    }
}
