/*
 * Starts a new contour of the shared path at the To point without drawing; canvas and paint are
 * unused.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.To
import app.path.PathWrapper

object MoveToOp : (Canvas, CanvasPaint, PathWrapper, To) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper, point: To) {
        t.moveTo(point.x, point.y)
    }
}
