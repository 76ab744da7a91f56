package app.action

import android.graphics.Canvas

/**
 * Actions run in order as one, like the calls of a strokePath/fillPath/clip.
 */
class ActionList(private val actions: List<CanvasAction>) : CanvasAction {
    override var name: String = ""

    override fun prepare() = actions.forEach { it.prepare() }

    override fun draw(canvas: Canvas) = actions.forEach { it.draw(canvas) }

    override fun recycle() = actions.forEach { it.recycle() }
}
