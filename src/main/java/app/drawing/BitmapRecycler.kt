/*
 * Recycles any bitmap given to it, after which that bitmap must not be drawn or read.
 */
package app.drawing

import android.graphics.Bitmap

object BitmapRecycler : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
