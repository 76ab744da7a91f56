package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.Arc
import app.path.PathWrapper
import kotlin.math.absoluteValue

object ArcDrawOp : (Canvas, CanvasPaint, PathWrapper, Arc) -> Unit {
    override fun invoke(
        c: Canvas,
        p: CanvasPaint,
        t: PathWrapper,
        arc: Arc
    ) {
        // A full turn is drawn as two halves
        if (arc.radius.absoluteValue % 360 == 0f) {
            // Zero also lands here. Example: 360 gives two arcTo calls with 180, the second at y +
            // 180.
            val r = arc.radius / 2
            t.arcTo(arc.x, arc.y, r, false)
            t.arcTo(arc.x, arc.y + r, r, false)
        } else {
            t.arcTo(arc.x, arc.y, arc.radius, false)
        }
    }
}
