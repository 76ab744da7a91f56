/*
 * Builds a Text from a string at index 0, two numbers, and a fourth value from NumberUtils.or
 * given optDouble(3) and -1f; getString throws JSONException when index 0 has no value.
 */
package app.drawing

import app.drawing.Canvas2DContext.Text
import app.display.NumberUtils
import org.json.JSONArray

class TextParser(private val params: JSONArray) : () -> Text {
    override fun invoke() = Text(
        params.getString(0),
        params.optDouble(1).toFloat(),
        params.optDouble(2).toFloat(),
        NumberUtils.or(params.optDouble(3), -1f).toFloat()
    )
}
