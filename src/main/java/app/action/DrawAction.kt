package app.action

import android.graphics.Canvas
import app.drawing.CanvasPaint

/**
 * The steps of a canvas call on the context's paint; wrapped into a [CanvasAction].
 */
interface DrawAction {
    fun onCreate(paint: CanvasPaint)

    fun onPrepare(paint: CanvasPaint)

    fun onDraw(canvas: Canvas, paint: CanvasPaint)

    fun onRecycle()
}
