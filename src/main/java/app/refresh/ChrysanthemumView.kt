package app.refresh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The spinner of the refresh header: twelve petals fading from the start colour to the end
 * colour, turning one petal a step while spinning.
 */
class ChrysanthemumView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    private var startColor = Color.parseColor("#1a888888")

    private var endColor = Color.parseColor("#cc888888")

    private var step = 0

    private var spinning = false

    private val spin = object : Runnable {
        override fun run() {
            step = (step + 1) % 12
            invalidate()
            if (spinning) postDelayed(this, 80)
        }
    }

    fun setColors(start: Int, end: Int) {
        startColor = start
        endColor = end
        invalidate()
    }

    fun start() {
        if (!spinning) {
            spinning = true
            post(spin)
        }
    }

    fun stop() {
        spinning = false
        removeCallbacks(spin)
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height) / 2f
        paint.strokeWidth = size / 6
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(step * 30f)
        for (i in 0 until 12) {
            val f = i / 11f
            paint.color = Color.argb(
                (Color.alpha(startColor) + (Color.alpha(endColor) - Color.alpha(startColor)) * f).toInt(),
                (Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * f).toInt(),
                (Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * f).toInt(),
                (Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * f).toInt()
            )
            canvas.drawLine(0f, -size / 2, 0f, -size, paint)
            canvas.rotate(30f)
        }
        canvas.restore()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }
}
