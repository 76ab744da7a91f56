/*
 * Yields getColorChannel's result for index 0 of the wrapped JSON array.
 */
package app.drawing

import app.display.getColorChannel
import org.json.JSONArray

class AlphaLoader(val array: JSONArray) : () -> Int {
    override fun invoke(): Int = array.getColorChannel(0)
}
