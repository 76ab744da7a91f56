/*
 * Returns element 0 as a string, empty when it is not present.
 */
package app.drawing

import org.json.JSONArray

class TextAlignLoader(val array: JSONArray) : () -> String {
    override fun invoke(): String = array.optString(0)
}
