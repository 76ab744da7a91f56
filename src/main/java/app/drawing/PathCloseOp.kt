/*
 * Closes the current contour of the shared path; canvas and paint are unused.
 */
package app.drawing

import android.graphics.Canvas
import app.path.PathWrapper

object PathCloseOp : (Canvas, CanvasPaint, PathWrapper) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper) {
        t.close()
    }
}
