/*
 * Reads element 0 as a float; absent or non-numeric entries give NaN.
 */
package app.drawing

import org.json.JSONArray

class StrokeWidthLoader(val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
