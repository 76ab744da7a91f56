/*
 * Maps a canvas compositing-operation name, read from element 0 of the JSON array, to a PorterDuff
 * transfer mode.
 */
package app.drawing

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import org.json.JSONArray

class XfermodeLoader(val array: JSONArray) : () -> PorterDuffXfermode {
    override fun invoke(): PorterDuffXfermode {
        // Matching is exact and case-sensitive; "lighter" maps to ADD, and any unlisted or missing
        // name falls back to SRC rather than SRC_OVER.
        val mode = when (array.optString(0)) {
            "source-over" -> PorterDuff.Mode.SRC_OVER
            "destination-over" -> PorterDuff.Mode.DST_OVER
            "source-in" -> PorterDuff.Mode.SRC_IN
            "destination-in" -> PorterDuff.Mode.DST_IN
            "source-out" -> PorterDuff.Mode.SRC_OUT
            "destination-out" -> PorterDuff.Mode.DST_OUT
            "source-atop" -> PorterDuff.Mode.SRC_ATOP
            "destination-atop" -> PorterDuff.Mode.DST_ATOP
            "xor" -> PorterDuff.Mode.XOR
            "lighter" -> PorterDuff.Mode.ADD
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "screen" -> PorterDuff.Mode.SCREEN
            "overlay" -> PorterDuff.Mode.OVERLAY
            "darken" -> PorterDuff.Mode.DARKEN
            "lighten" -> PorterDuff.Mode.LIGHTEN
            else -> PorterDuff.Mode.SRC
        }
        // A new PorterDuffXfermode is created on each invocation, so separate calls never share an
        // instance.
        return PorterDuffXfermode(mode)
    }
}
