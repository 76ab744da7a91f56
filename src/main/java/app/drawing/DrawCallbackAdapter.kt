/*
 * Wraps a lambda as a CanvasDrawer; only draw does work, passing the canvas and paint on, while
 * the before, after and release hooks do nothing.
 */
package app.drawing

import android.graphics.Canvas
import app.action.CanvasDrawer

/**
 * 绘图回调适配器
 */
class DrawCallbackAdapter(val action: (Canvas, CanvasPaint) -> Unit) : CanvasDrawer {
    override fun beforeDraw(paint: CanvasPaint) {}

    override fun afterDraw(paint: CanvasPaint) {}

    override fun draw(canvas: Canvas, paint: CanvasPaint) {
        action.invoke(canvas, paint)
    }

    override fun release() {}
}
