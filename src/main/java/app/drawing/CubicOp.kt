package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.BezierCurve
import app.path.PathWrapper

object CubicOp : (Canvas, CanvasPaint, PathWrapper, BezierCurve) -> Unit {
    override fun invoke(
        c: Canvas,
        p: CanvasPaint,
        t: PathWrapper,
        bezierCurve: BezierCurve
    ) {
        // Passes x1, y1, then x2, y2, then x, y; reordering them moves the curve.
        t.cubicTo(
            bezierCurve.x1,
            bezierCurve.y1,
            bezierCurve.x2,
            bezierCurve.y2,
            bezierCurve.x,
            bezierCurve.y,
        )
    }
}
