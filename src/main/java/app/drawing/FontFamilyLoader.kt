/*
 * Returns element 0 as a string, or an empty string when absent.
 */
package app.drawing

import org.json.JSONArray

class FontFamilyLoader(val array: JSONArray) : () -> String {
    override fun invoke() = array.optString(0)
}
