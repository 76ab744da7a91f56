package app.action

import android.graphics.Canvas
import app.drawing.CanvasPaint

/**
 * A [DrawAction] whose steps do nothing unless overridden.
 */
abstract class AbstractAction : DrawAction {
    override fun onCreate(paint: CanvasPaint) {}

    override fun onPrepare(paint: CanvasPaint) {}

    override fun onDraw(canvas: Canvas, paint: CanvasPaint) {}

    override fun onRecycle() {}
}
