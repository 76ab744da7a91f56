package app.action

import android.graphics.Canvas
import app.drawing.CanvasPaint

/**
 * Draw steps of a canvas call, around the context's paint.
 */
interface CanvasDrawer {
    fun beforeDraw(paint: CanvasPaint)

    fun afterDraw(paint: CanvasPaint)

    fun draw(canvas: Canvas, paint: CanvasPaint)

    fun release()
}
