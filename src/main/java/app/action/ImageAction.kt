package app.action

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import app.drawing.CanvasPaint
import app.util.DataUriUtils
import app.util.MainThread
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import org.json.JSONArray
import java.io.File

/**
 * drawImage, with data as in HTML canvas: [src, dx, dy], [src, dx, dy, dWidth, dHeight] or
 * [src, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight]; src is a url, a data URI or a path in
 * the applet. Nothing is drawn until [loadImage] has loaded the image.
 */
abstract class ImageAction(context: Context, private val data: JSONArray) : AbstractAction() {

    @Volatile
    private var image: Bitmap? = null

    abstract fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: CanvasPaint)

    /**
     * Loads the image in the background, then calls [onLoaded] on the main thread.
     */
    fun loadImage(context: Context, onLoaded: () -> Unit) {
        var src = data.optString(0)
        if (!URLUtil.isNetworkUrl(src) && !DataUriUtils.isDataUri(src)) {
            src = (context as FinAppContextProvider).appContext.appConfig.getLocalFileAbsolutePath(context, src)
        }
        ImageLoader.get(context).load(src, object : FileCallback {
            override fun onLoadSuccess(r: File) {
                image = BitmapFactory.decodeFile(r.path) ?: return
                MainThread.getMainHandler2().post { onLoaded() }
            }

            override fun onLoadFailure() {}
        })
    }

    override fun onDraw(canvas: Canvas, paint: CanvasPaint) {
        val bitmap = image ?: return
        fun at(i: Int) = data.optDouble(i).toFloat()
        val full = data.length() >= 9
        val src = if (full) {
            Rect(at(1).toInt(), at(2).toInt(), (at(1) + at(3)).toInt(), (at(2) + at(4)).toInt())
        } else {
            Rect(0, 0, bitmap.width, bitmap.height)
        }
        val d = if (full) 5 else 1
        val w = if (data.length() >= 5) at(d + 2) else bitmap.width.toFloat()
        val h = if (data.length() >= 5) at(d + 3) else bitmap.height.toFloat()
        onDrawImage(canvas, bitmap, src, RectF(at(d), at(d + 1), at(d) + w, at(d + 1) + h), paint)
    }

    override fun onRecycle() {
        image?.recycle()
        image = null
    }
}
