/*
 * Supplies a brand new CanvasPaint on every call, never a shared one.
 */
package app.drawing

object PaintFactory : () -> CanvasPaint {
    override fun invoke(): CanvasPaint {
        return CanvasPaint()
    }
}
