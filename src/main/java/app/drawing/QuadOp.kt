/*
 * Appends a quadratic Bézier from the path's current point through control point (cpx, cpy) to (x,
 * y); canvas and paint go unused.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.QuadraticCurveTo
import app.path.PathWrapper

object QuadOp : (Canvas, CanvasPaint, PathWrapper, QuadraticCurveTo) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper, quad: QuadraticCurveTo) {
        t.quadTo(quad.cpx, quad.cpy, quad.x, quad.y)
    }
}
