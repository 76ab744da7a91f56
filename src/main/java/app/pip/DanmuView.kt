package app.pip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.display.NumberUtils
import java.util.LinkedList

/** Draws danmu: each text scrolls from the right edge to the left, in rows taken in turn. */
internal class DanmuView(context: Context) : View(context) {

    private class Item(val text: String, val color: Int, val row: Int, var x: Float)

    private val items = LinkedList<Item>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = NumberUtils.dp2pixels(16, context).toFloat() }
    private val step = NumberUtils.dp2pixels(2, context)
    private var nextRow = 0
    private var paused = false

    fun add(text: String, color: String) {
        val parsed = try { Color.parseColor(color) } catch (e: RuntimeException) { Color.WHITE }
        items.add(Item(text, parsed, nextRow, width.toFloat()))
        nextRow = (nextRow + 1) % ROWS
        invalidate()
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            paint.color = item.color
            canvas.drawText(item.text, item.x, paint.textSize * 1.5f * (item.row + 1), paint)
            if (!paused) item.x -= step
            if (item.x + paint.measureText(item.text) < 0) iterator.remove()
        }
        if (!paused && items.isNotEmpty()) postInvalidateOnAnimation()
    }

    private companion object {
        const val ROWS = 4
    }
}
