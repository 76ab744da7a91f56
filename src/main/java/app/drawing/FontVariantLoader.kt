/*
 * Returns element 0 of the array as a string, empty when missing.
 */
package app.drawing

import org.json.JSONArray

class FontVariantLoader(val array: JSONArray) : () -> String {
    override fun invoke() = array.optString(0)
}
