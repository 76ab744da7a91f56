/*
 * Empties the shared path so the next commands build a new one; canvas and paint are unused.
 */
package app.drawing

import android.graphics.Canvas
import app.path.PathWrapper

object ResetPathOp : (Canvas, CanvasPaint, PathWrapper) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, t: PathWrapper) {
        t.reset()
    }
}
