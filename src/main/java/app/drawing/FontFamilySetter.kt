/*
 * Passes the given string to the paint's setBaseline through a private helper each time it is
 * invoked.
 */
package app.drawing

import android.graphics.Canvas

object FontFamilySetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyFontFamily(canvas: Canvas, paint: CanvasPaint, t: String) {
        paint.setBaseline(t)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        applyFontFamily(canvas, paint, t)
    }
}
