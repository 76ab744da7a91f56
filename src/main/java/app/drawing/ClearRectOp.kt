/*
 * Clears a rectangle of the canvas to transparent pixels: createExtra turns x, y, width and height
 * from the JSON array into a RectF, and onDrawExtra erases inside it.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import app.drawing.Canvas2DContext.ExtraAction
import org.json.JSONArray

class ClearRectOp(private val params: JSONArray) : ExtraAction<RectF>() {
    override fun createExtra(): RectF {
        val x = params.optDouble(0).toFloat()
        val y = params.optDouble(1).toFloat()
        val w = params.optDouble(2).toFloat()
        val h = params.optDouble(3).toFloat()
        return RectF(x, y, x + w, y + h)
    }

    override fun onDrawExtra(c: Canvas, p: CanvasPaint, rect: RectF) {
        // Saving before the clip and restoring after keeps the clip from limiting later drawing.
        c.save()
        c.clipRect(rect)
        // CLEAR mode ignores the color and zeroes every pixel inside the clip.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        c.restore()
    }
}
