/*
 * Forwards the given text string to the paint's setFontFamily through the private applyText helper
 * on each call.
 */
package app.drawing

import android.graphics.Canvas

object PaintTextSetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyText(canvas: Canvas, paint: CanvasPaint, text: String) {
        paint.setFontFamily(text)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, text: String) {
        applyText(canvas, paint, text)
    }
}
