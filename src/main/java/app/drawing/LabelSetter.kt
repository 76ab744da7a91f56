/*
 * Hands the given string to the paint's setFontWeight through a private helper whenever the setter
 * is invoked.
 */
package app.drawing

import android.graphics.Canvas

object LabelSetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyLabel(canvas: Canvas, paint: CanvasPaint, t: String) {
        paint.setFontWeight(t)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        applyLabel(canvas, paint, t)
    }
}
