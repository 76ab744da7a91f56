/*
 * Runs a repeating tick on the handler from MainThread: startTimer cancels any pending tick and
 * posts tickRunnable, each tick reports onRepeat and re-posts itself, and stopTimer cancels it and
 * reports onEnd.
 */
package app.util

import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.jvm.Volatile

/**
 * 定时器类
 */
class FinTimer {

    private val TAG = "FinTimer"
    private var interval = 1000L
    /**
     * Below zero the timer ticks without end; with count 3 the ticks report 3, 2, 1 and the fourth
     * tick calls stopTimer, giving onEnd(0).
     */
    @Volatile
    private var count = -1

    fun stopTimer() {
        FinAppTrace.d(TAG, "hashCode : ${hashCode()} stopTimer ")
        MainThread.getMainHandler2().removeCallbacks(tickRunnable)
        // Passes the count still left, so an early stop reports what remained.
        tickRunnable.listener?.onEnd(count)
        tickRunnable.listener = null
    }

    fun startTimer(interval: Long, count: Int, listener: TimerListener?) {
        FinAppTrace.d(TAG, "hashCode : ${hashCode()} startTimer ")
        MainThread.getMainHandler2().removeCallbacks(tickRunnable)
        this.interval = interval
        this.count = count
        // A null listener keeps the one already set.
        if (listener != null) {
            tickRunnable.listener = listener
        }
        MainThread.getMainHandler2().postDelayed(tickRunnable, interval)
    }

    private val tickRunnable = object : Runnable {

        var listener: TimerListener? = null

        override fun run() {
            if (count <= -1) {
                listener?.onRepeat(count)
            }
            if (count == 0) {
                stopTimer()
                return
            } else if (count > 0) {
                listener?.onRepeat(count)
                count--
            }

            MainThread.getMainHandler2().postDelayed(this, interval)
        }

    }

    interface TimerListener {

        /**
         * 倒计时结束
         */
        fun onEnd(count: Int)

        /**
         * 重复回调
         */
        fun onRepeat(count: Int)

    }

}
