/*
 * Installs a ready-made DashPathEffect, such as one from DashEffectLoader, as the paint's path
 * effect, replacing any earlier effect.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.DashPathEffect

object PathEffectSetter : (Canvas, CanvasPaint, DashPathEffect) -> Unit {
    private fun applyPathEffect(canvas: Canvas, paint: CanvasPaint, t: DashPathEffect) {
        paint.pathEffect = t
    }

    override fun invoke(canvas: Canvas, paint: CanvasPaint, t: DashPathEffect) {
        applyPathEffect(canvas, paint, t)
    }
}
