/*
 * Draws a Text string at x, with y moved by the paint to its text baseline and the paint set for
 * filling.
 */
package app.drawing

import android.graphics.Canvas
import app.drawing.Canvas2DContext.Text

object DrawTextOp : (Canvas, CanvasPaint, Text) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, text: Text) {
        c.drawText(text.text, text.x, p.getTextBaselineY(text.y), p.applyFill())
    }
}
