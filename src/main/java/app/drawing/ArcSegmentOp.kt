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
        // Forwards the five ArcTo values to svgArcTo in this order, unchanged.
        t.svgArcTo(
            arc.rx,
            arc.ry,
            arc.rotation,
            arc.largeArc,
            arc.sweep
        )
    }
}
