/*
 * Builds a Canvas2DContext.Transform whose scaleX and scaleY both come from the first array entry,
 * with zero skew and translation and a new identity Matrix. The companion object is itself a
 * function that returns a fresh identity Matrix on each call.
 */
package app.drawing

import android.graphics.Matrix
import org.json.JSONArray

class MatrixFactory(private val array: JSONArray) : () -> Canvas2DContext.Transform {
    override fun invoke(): Canvas2DContext.Transform {
        // A missing or non-numeric first entry makes both scales NaN.
        val scaleX = array.optDouble(0).toFloat()
        val scaleY = array.optDouble(0).toFloat()
        val skewX = 0.0f
        val skewY = 0.0f
        val translateX = 0.0f
        val translateY = 0.0f
        return Canvas2DContext.Transform(
            scaleX = scaleX,
            scaleY = scaleY,
            skewX = skewX,
            skewY = skewY,
            translateX = translateX,
            translateY = translateY,
            matrix = Matrix()
        )
    }

    companion object : () -> Matrix {
        override fun invoke() = Matrix()
    }
}
