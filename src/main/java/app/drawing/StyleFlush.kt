/*
 * Calls recycle on the passed CanvasStyle, which is identical in behavior to StyleCommit.
 */
package app.drawing

import app.canvas.style.CanvasStyle

object StyleFlush : (CanvasStyle) -> Unit {
    private fun applyStyle(style: CanvasStyle) {
        style.recycle()
    }

    override fun invoke(style: CanvasStyle) {
        applyStyle(style)
    }
}
