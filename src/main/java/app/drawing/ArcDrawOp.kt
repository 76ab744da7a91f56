/*
 * Adds an arc to the shared path as one or two arcTo segments, each with forceMoveTo false so it
 * joins the current point by a line rather than starting a new contour.
 */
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
        if (arc.sweepAngle.absoluteValue % 360 == 0f) {
            // Example: a sweep of -360 gives r = -180, so the halves run from startAngle to
            // startAngle-180 and then on by another -180; a zero sweep also lands here and adds
            // two zero-sweep arcs.
            val r = arc.sweepAngle / 2
            t.arcTo(arc.oval, arc.startAngle, r, false)
            t.arcTo(arc.oval, arc.startAngle + r, r, false)
        } else {
            t.arcTo(arc.oval, arc.startAngle, arc.sweepAngle, false)
        }
    }
}
