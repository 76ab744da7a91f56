/*
 * Appends the rectangle held by a RectParams to the shared path; the canvas and paint go unused.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.RectParams
import app.path.PathWrapper

object AddRectOp : (Canvas, CanvasPaint, PathWrapper, RectParams) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper, rect: RectParams) {
        t.addRect(rect.rect)
    }
}
