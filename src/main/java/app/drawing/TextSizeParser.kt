package app.drawing

import org.json.JSONArray

class TextSizeParser(val array: JSONArray) : () -> Float {
    // Takes the last "<n>px" token of a CSS font string, or -1 if there is none
    private fun parseTextSize(): Float {
        // A missing entry becomes an empty string, which yields -1.
        val fontString = array.optString(0, "")
        val pxSize = fontString.trim()
            .split(" ")
            .filter {
                it.isNotEmpty()
            }.lastOrNull {
                // Only whole numbers match: "bold 12px Arial" gives 12; "12.5px" is skipped.
                Regex("\\d+px").matches(it)
            }?.replace("px", "", true)
            ?.toFloat()
        return pxSize ?: -1f
    }

    override fun invoke(): Float {
        return parseTextSize()
    }
}
