/*
 * Sets the paint's stroke cap from a line-cap name, leaving the cap unchanged for null or any name
 * not in Canvas2DContext.lineCaps.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint

object StrokeCapSetter : (Canvas, CanvasPaint, String?) -> Unit {
    override fun invoke(c: Canvas, p: CanvasPaint, lineCap: String?) {
        if (Canvas2DContext.lineCaps.contains(lineCap))
            // The name is uppercased to match a Paint.Cap constant such as ROUND.
            p.strokeCap = Paint.Cap.valueOf(lineCap!!.uppercase())
    }
}
