/*
 * Erases the canvas: CLEAR mode makes every pixel inside the clip transparent, whatever colour is
 * passed.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff

fun Canvas.clear() {
    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}
