/*
 * Returns element 0 as a string, or an empty string if missing.
 */
package app.drawing

import org.json.JSONArray

class StrokeJoinLoader(val array: JSONArray) : () -> String {
    override fun invoke(): String = array.optString(0)
}
