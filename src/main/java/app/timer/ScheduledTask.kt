/*
 * Defines a TimerTask that carries an id, a group, a delay and a period; when it fires, run passes
 * the task itself to the stored lambda.
 */
package app.timer

import java.util.TimerTask

class ScheduledTask(
    private val taskId: Int,
    val group: Int,
    val delay: Long,
    val period: Long,
    run: (ScheduledTask) -> Unit
) : TimerTask() {

    private val action = run

    val id get() = taskId

    override fun run() {
        action.invoke(this)
    }

}
