/*
 * Reads element 0 as a float; a missing entry gives NaN.
 */
package app.drawing

import org.json.JSONArray

class MiterLimitLoader(val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
