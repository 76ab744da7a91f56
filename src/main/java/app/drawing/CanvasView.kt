/*
 * A View that hosts one Canvas2DContext. onDraw hands the real canvas to the context's iDraw, size
 * changes are passed on through onResize, and flush asks for a redraw from any thread. getBitmap
 * renders the whole view into a new bitmap, and getCanvasId is taken from the view tag.
 */
package app.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.canvas.CanvasHost
import app.util.MainThread
import app.display.dp2pixels

class CanvasView(context: Context) : View(context), CanvasHost {
    companion object {
        private const val DOT_SIZE = 8
        private const val LINE = 1
    }

    private val canvasContext = Canvas2DContext(this)

    override fun getCanvasContext(): Canvas2DContext = canvasContext

    init {
        val rect = RectF()
        Paint().also { paint ->
            paint.style = Paint.Style.STROKE
            paint.color = Color.LTGRAY
            paint.isAntiAlias = true
            paint.strokeWidth = getContext().dp2pixels(LINE).toFloat()
            paint.textSize = getContext().dp2pixels(DOT_SIZE).toFloat()
            paint.pathEffect = DashPathEffect(
                floatArrayOf(getContext().dp2pixels(4).toFloat(), getContext().dp2pixels(4).toFloat()), 0.0f
            )
            val distance = getContext().dp2pixels(DOT_SIZE)
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun flush() {
        // invalidate may only be called on the UI thread, so calls from other threads go through
        // postInvalidate.
        if (MainThread.isMainThread()) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    override fun getBitmap(): Bitmap {
        // Creates a new ARGB_8888 bitmap the size of the view, which the caller owns; creation
        // throws while the width or height is zero.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun getCanvasId(): String {
        // Falls back to "default" when no tag is set.
        return tag?.toString() ?: "default"
    }

    override fun onDraw(canvas: Canvas) {
        canvasContext.iDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the context's drawing area in step with the view's new size.
        canvasContext.onResize(w, h)
    }
}
