/*
 * Moves the canvas origin by an x and y read from indices 0 and 1 of the array, held as a point
 * until the draw.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.PointF
import org.json.JSONArray

class TranslateAction(private val array: JSONArray) :
    Canvas2DContext.ExtraAction<PointF>() {

    override fun createExtra(): PointF {
        return PointF(array.optDouble(0).toFloat(), array.optDouble(1).toFloat())
    }

    override fun onDrawExtra(canvas: Canvas, paint: CanvasPaint, t: PointF) {
        canvas.translate(t.x, t.y)
    }
}
