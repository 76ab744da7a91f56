/*
 * Passes an ArcTo's two points and radius to the path's svgArcTo, appending that arc segment to
 * the shared path; canvas and paint go unused.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.ArcTo
import app.path.PathWrapper

object ArcSegmentOp : (Canvas, CanvasPaint, PathWrapper, ArcTo) -> Unit {
    override fun invoke(
        c: Canvas,
        p: CanvasPaint,
        t: PathWrapper,
        arc: ArcTo
    ) {
        t.svgArcTo(
            arc.x1,
            arc.y1,
            arc.x2,
            arc.y2,
            arc.radius
        )
    }
}
