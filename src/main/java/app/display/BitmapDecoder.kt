package app.display

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import java.io.File

object BitmapDecoder {

    /**
     * The decoded image, or null when the file is not an image.
     */
    @JvmStatic
    fun decodeFile(file: File, options: BitmapFactory.Options?): Bitmap? {
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * Draws the view into a new bitmap: all of it when fullScreen is true, otherwise only the part
     * that is visible on screen. Null when the view has no size or nothing of it is visible.
     */
    @JvmStatic
    fun fromView(view: View, fullScreen: Boolean): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val area = Rect(0, 0, view.width, view.height)
        if (!fullScreen && !view.getLocalVisibleRect(area)) {
            return null
        }
        if (area.isEmpty) {
            return null
        }
        val bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-area.left.toFloat(), -area.top.toFloat())
        view.draw(canvas)
        return bitmap
    }
}
