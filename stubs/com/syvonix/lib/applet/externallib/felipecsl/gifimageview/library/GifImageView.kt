// Stand-in for com.felipecsl:gifimageview (repackaged, member names obfuscated), which no registry
// serves: an ImageView playing GIF bytes through android.graphics.Movie.
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.widget.ImageView

@Suppress("DEPRECATION")
class GifImageView(context: Context) : ImageView(context) {

    private var movie: Movie? = null
    private var startTime = 0L
    private var animating = false

    val gifWidth: Int get() = movie?.width() ?: 0
    val gifHeight: Int get() = movie?.height() ?: 0

    /** Sets the GIF to show (setBytes). */
    fun setGif(bytes: ByteArray?) {
        movie = bytes?.let { Movie.decodeByteArray(it, 0, it.size) }
        invalidate()
    }

    /** Stops playing and drops the GIF (clear). */
    fun a() {
        animating = false
        movie = null
        invalidate()
    }

    /** Starts playing the GIF (startAnimation). */
    fun b() {
        animating = movie != null
        startTime = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val m = movie ?: return super.onDraw(canvas)
        if (m.width() <= 0 || m.height() <= 0) return
        val duration = m.duration()
        m.setTime(if (duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0)
        canvas.save()
        canvas.scale(width.toFloat() / m.width(), height.toFloat() / m.height())
        m.draw(canvas, 0f, 0f)
        canvas.restore()
        if (animating) postInvalidateOnAnimation()
    }
}
