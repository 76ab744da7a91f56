package app.action

import android.graphics.Canvas

/**
 * One parsed canvas call, named by its method: prepared once, drawn on every redraw, then recycled.
 */
interface CanvasAction {
    var name: String

    fun prepare()

    fun draw(canvas: Canvas)

    fun recycle()
}
