/*
 * Sets the paint's stroke join from a string and ignores names not listed in
 * Canvas2DContext.lineJoins.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint

object StrokeJoinSetter : (Canvas, CanvasPaint, String) -> Unit {
    private fun applyStrokeJoin(canvas: Canvas, paint: CanvasPaint, t: String) {
        // A string outside lineJoins leaves the current join untouched; a listed "round" maps to
        // Paint.Join.ROUND after uppercasing.
        if (t in Canvas2DContext.lineJoins) {
            paint.strokeJoin = Paint.Join.valueOf(t.uppercase())
        }
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: String) {
        applyStrokeJoin(canvas, paint, t)
    }
}
