/*
 * Assigns the given PorterDuffXfermode, such as one produced by XfermodeLoader, as the paint's
 * xfermode, replacing whatever mode was set before.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.PorterDuffXfermode

object XfermodeSetter : (Canvas, CanvasPaint, PorterDuffXfermode) -> Unit {
    private fun applyXfermode(canvas: Canvas, paint: CanvasPaint, mode: PorterDuffXfermode) {
        paint.xfermode = mode
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, mode: PorterDuffXfermode) {
        applyXfermode(canvas, paint, mode)
    }
}
