package com.syvonix.lib.applet.utils

import android.graphics.Color

/**
 * Colours as the applet configs and JS APIs write them: "#RGB", "#RRGGBB", "#RRGGBBAA" (alpha
 * last, as in CSS), "rgb(r, g, b)", "rgba(r, g, b, a)" with a in 0..1, or a colour name.
 */
object ColorUtil {

    /**
     * The colour as an Android ARGB int, or defaultColor when the text is not a colour.
     */
    @JvmStatic
    @JvmOverloads
    fun parseRGBA(color: String?, defaultColor: Int = Color.BLACK): Int {
        val text = color?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return defaultColor
        return try {
            when {
                text.startsWith("#") -> parseHex(text.substring(1)) ?: defaultColor
                text.startsWith("rgb") -> parseFunction(text) ?: defaultColor
                else -> Color.parseColor(text)
            }
        } catch (e: IllegalArgumentException) {
            defaultColor
        }
    }

    /**
     * [parseRGBA] with its alpha dropped, so the colour is opaque.
     */
    @JvmStatic
    fun parseRGB(color: String?): Int {
        return parseRGBA(color) or 0xFF000000.toInt()
    }

    /**
     * [parseRGBA], except that eight hex digits are Android's "#AARRGGBB" (alpha first); black
     * when the text is not a colour.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val text = color?.trim()
        if (text != null && text.length == 9 && text.startsWith("#")) {
            text.substring(1).toLongOrNull(16)?.let { return it.toInt() }
        }
        return parseRGBA(color)
    }

    /**
     * The opaque colour seen when color is drawn over background.
     */
    @JvmStatic
    fun composeColor(color: Int, background: Int): Int {
        val alpha = Color.alpha(color) / 255f
        fun mix(front: Int, back: Int) = (front * alpha + back * (1 - alpha) + 0.5f).toInt()
        return Color.rgb(
            mix(Color.red(color), Color.red(background)),
            mix(Color.green(color), Color.green(background)),
            mix(Color.blue(color), Color.blue(background))
        )
    }

    /**
     * True when the colour is light enough that dark text or icons are needed on it.
     */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return luminance >= 186
    }

    private fun parseHex(hex: String): Int? {
        val digits = when (hex.length) {
            3, 4 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val value = digits.toLongOrNull(16) ?: return null
        return if (digits.length == 6) {
            (0xFF000000 or value).toInt()
        } else {
            // RRGGBBAA becomes AARRGGBB.
            (((value and 0xFF) shl 24) or (value shr 8)).toInt()
        }
    }

    private fun parseFunction(text: String): Int? {
        val parts = text.substringAfter("(", "").substringBefore(")").split(",").map { it.trim() }
        if (parts.size < 3) {
            return null
        }
        val red = parts[0].toIntOrNull() ?: return null
        val green = parts[1].toIntOrNull() ?: return null
        val blue = parts[2].toIntOrNull() ?: return null
        val alpha = parts.getOrNull(3)?.toFloatOrNull()?.let { (it.coerceIn(0f, 1f) * 255 + 0.5f).toInt() } ?: 255
        return Color.argb(alpha, red.coerceIn(0, 255), green.coerceIn(0, 255), blue.coerceIn(0, 255))
    }
}
