/*
 * Tracks scheduled tasks in a SparseArray keyed by id and runs them on one shared java.util.Timer;
 * both are created lazily on first use. A task is registered before it is scheduled, so cancelTask
 * can find it by its id later.
 */
package app.timer

import android.util.SparseArray
import java.util.Timer

class TimerManager {

    private val timer by lazy { Timer() }
    private val timerTasks by lazy { SparseArray<ScheduledTask>() }

    fun cancelAll() {
        timer.cancel()
        timerTasks.clear()
    }

    fun cancelTask(taskId: Int) {
        // An unknown id finds nothing, so the call then only removes a missing key.
        timerTasks.get(taskId)?.cancel()
        timerTasks.remove(taskId)
    }

    fun scheduleRepeating(timerTask: ScheduledTask) {
        // A second task with the same id replaces the earlier entry without cancelling it.
        timerTasks.put(timerTask.id, timerTask)
        try {
            // Delay and period are in milliseconds; for example, a delay of 100 and a period of
            // 1000 run near 100, 1100 and 2100 ms.
            timer.scheduleAtFixedRate(timerTask, timerTask.delay, timerTask.period)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleOnce(timerTask: ScheduledTask) {
        timerTasks.put(timerTask.id, timerTask)
        try {
            timer.schedule(timerTask, timerTask.delay)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
