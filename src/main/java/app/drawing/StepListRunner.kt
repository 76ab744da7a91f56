/*
 * Empties the step list, then recycles each removed action; because the list is copied first, it
 * is already empty while recycling runs.
 */
package app.drawing

import app.action.CanvasAction

object StepListRunner : (MutableList<CanvasAction>) -> Unit {
    override fun invoke(steps: MutableList<CanvasAction>) {
        val tempList = ArrayList<CanvasAction>(steps)
        steps.clear()
        tempList.forEach {
            it.recycle()
        }
    }
}
