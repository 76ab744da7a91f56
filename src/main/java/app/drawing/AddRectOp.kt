package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.Rect
import app.path.PathWrapper

object AddRectOp : (Canvas, CanvasPaint, PathWrapper, Rect) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper, rect: Rect) {
        // Only the path changes here; nothing is drawn on the canvas.
        t.addRect(rect.rect)
    }
}
