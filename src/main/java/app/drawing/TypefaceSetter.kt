/*
 * Passes the string to the paint's setFontStyle through a private helper; the value is not
 * validated at this level.
 */
package app.drawing

import android.graphics.Canvas

object TypefaceSetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyTypeface(canvas: Canvas, paint: CanvasPaint, t: String) {
        paint.setFontStyle(t)
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        applyTypeface(canvas, paint, t)
    }
}
