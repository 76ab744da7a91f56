/*
 * Adapts a callback that takes two floats into one that takes a pair, passing the first value and
 * then the second.
 */
package app.drawing

import android.graphics.Canvas

class DrawWithCallback(private val callback: (Canvas, CanvasPaint, Float, Float) -> Unit) :
    (Canvas, CanvasPaint, Pair<Float, Float>) -> Unit {
    override fun invoke(canvas: Canvas, paint: CanvasPaint, wh: Pair<Float, Float>) {
        callback.invoke(canvas, paint, wh.first, wh.second)
    }
}
