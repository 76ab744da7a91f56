/*
 * Calls recycle on the given CanvasStyle, the same single step StyleFlush performs.
 */
package app.drawing

import app.canvas.style.CanvasStyle

object StyleCommit : (CanvasStyle) -> Unit {
    private fun applyStyle(style: CanvasStyle) {
        style.recycle()
    }

    override fun invoke(style: CanvasStyle) {
        applyStyle(style)
    }
}
