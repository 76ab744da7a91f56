/*
 * Turns a JSON shadow description into a ShadowLayer that holds the blur, the two offsets and an
 * ARGB color.
 */
package app.drawing

import android.graphics.Color
import app.drawing.Canvas2DContext.ShadowLayer
import org.json.JSONArray

class ShadowLoader(val array: JSONArray) : () -> ShadowLayer {
    override fun invoke(): ShadowLayer {
        // Expected layout is [offsetX, offsetY, blur, [red, green, blue, alpha]], as setShadow sends it.
        val offsetX = array.optDouble(0).toFloat()
        val offsetY = array.optDouble(1).toFloat()
        val blur = array.optDouble(2).toFloat()
        // Throws if element 3 is absent or not an array; missing channels inside it read as 0.
        val shadowColor = array.getJSONArray(3)
        val red = shadowColor.optInt(0)
        val green = shadowColor.optInt(1)
        val blue = shadowColor.optInt(2)
        // Alpha comes last in the JSON but first in Color.argb, so [0, 0, 0, 128] gives a roughly
        // half-transparent black.
        val shadowColorValue = Color.argb(shadowColor.optInt(3), red, green, blue)
        return ShadowLayer(blur, offsetX, offsetY, shadowColorValue)
    }
}
