/*
 * Reads element 0 as a float; missing or non-numeric values yield NaN.
 */
package app.drawing

import org.json.JSONArray

class FontSizeLoader(val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
