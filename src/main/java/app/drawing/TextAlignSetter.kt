/*
 * Sets the paint's text alignment from a canvas-style name and does nothing for names absent from
 * Canvas2DContext.textAligns.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint

object TextAlignSetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyTextAlign(canvas: Canvas, paint: CanvasPaint, t: String) {
        // The check runs on the raw string, so "start" and "end" must themselves be listed to
        // reach the mapping below.
        if (t in Canvas2DContext.textAligns) {
            // Paint.Align has no START/END, map them to LEFT/RIGHT
            val finalAlign = when (t) {
                "start" -> "left"
                "end" -> "right"
                else -> t
            }
            // For example, "center" becomes Paint.Align.CENTER and "end" becomes
            // Paint.Align.RIGHT.
            paint.textAlign = Paint.Align.valueOf(finalAlign.uppercase())
        }
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        applyTextAlign(canvas, paint, t)
    }
}
