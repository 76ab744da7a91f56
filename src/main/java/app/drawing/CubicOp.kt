/*
 * Appends a cubic Bézier from the path's current point, using the two control points of a
 * BezierCurveTo, to its end point (x, y); canvas and paint go unused.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.BezierCurveTo
import app.path.PathWrapper

object CubicOp : (Canvas, CanvasPaint, PathWrapper, BezierCurveTo) -> Unit {
    override fun invoke(
        c: Canvas,
        p: CanvasPaint,
        t: PathWrapper,
        bezierCurve: BezierCurveTo
    ) {
        t.cubicTo(
            bezierCurve.cp1x,
            bezierCurve.cp1y,
            bezierCurve.cp2x,
            bezierCurve.cp2y,
            bezierCurve.x,
            bezierCurve.y,
        )
    }
}
