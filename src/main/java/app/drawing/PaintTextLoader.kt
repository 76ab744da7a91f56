/*
 * Returns element 0 as a string, or empty if none exists.
 */
package app.drawing

import org.json.JSONArray

class PaintTextLoader(private val array: JSONArray) : () -> String {
    override fun invoke(): String {
        return array.optString(0)
    }
}
