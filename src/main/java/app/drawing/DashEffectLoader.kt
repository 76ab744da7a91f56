/*
 * Builds a DashPathEffect from a JSON array shaped as [intervals, phase], reading both again on
 * every invocation.
 */
package app.drawing

import android.graphics.DashPathEffect
import org.json.JSONArray

class DashEffectLoader(val array: JSONArray) : () -> DashPathEffect {
    override fun invoke(): DashPathEffect {
        // Throws if element 0 is missing or not an array; a missing phase or interval becomes NaN.
        val dashArray = array.getJSONArray(0)
        val intervals = FloatArray(dashArray.length())
        for (i in 0 until intervals.size) {
            intervals[i] = dashArray.optDouble(i).toFloat()
        }
        val phase = array.optDouble(1).toFloat()
        return DashPathEffect(intervals, phase)
    }
}
