package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.QuadraticBezier
import app.path.PathWrapper

object QuadOp : (Canvas, CanvasPaint, PathWrapper, QuadraticBezier) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper, quad: QuadraticBezier) {
        // Passes x1, y1 then x2, y2 to quadTo unchanged.
        t.quadTo(quad.x1, quad.y1, quad.x2, quad.y2)
    }
}
