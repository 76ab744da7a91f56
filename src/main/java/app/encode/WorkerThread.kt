/*
 * Runs a HandlerThread that handles encode and stop messages for items of type D in arrival order.
 * startThread runs onStart on the new thread once its looper is ready, before any message is
 * handled. stopAsync queues a stop behind pending items; it calls onStop, then the callback, then
 * quits the looper.
 */
package app.encode

import android.os.Handler
import android.os.HandlerThread

abstract class WorkerThread<D>(
    name: String
) : HandlerThread(name) {

    private var pendingInit: Runnable? = null
    private var stopCallback: (() -> Unit)? = null

    /**
     * Lazy because the looper exists only after the thread has started.
     */
    private val handler: Handler by lazy {
        Handler(looper, Handler.Callback { message ->
            when (message.what) {
                MSG_WHAT_ENCODE -> encode(message.obj as D)
                MSG_WHAT_STOP -> {
                    onStop()
                    stopCallback?.invoke()
                    stopCallback = null
                    quit()
                }
            }
            true
        })
    }

    fun nowMicros(): Long {
        // A millisecond clock scaled to microseconds, so values step by 1000.
        return System.currentTimeMillis() * 1000
    }

    abstract fun encode(o: D)

    abstract fun onStart()

    abstract fun onStop()

    open fun stopAsync(callback: () -> Unit) {
        // HandlerThread has no looper before start, so stop requests made then are ignored and the
        // callback never runs.
        if (!isReady()) {
            return
        }
        stopCallback = callback
        handler.obtainMessage(MSG_WHAT_STOP).sendToTarget()
    }

    open fun enqueue(o: D) {
        if (!isReady()) {
            return
        }
        handler.obtainMessage(MSG_WHAT_ENCODE, o).sendToTarget()
    }

    open fun isReady(): Boolean {
        return looper != null
    }

    open fun startThread() {
        pendingInit = Runnable {
            onStart()
        }
        start()
    }

    override fun onLooperPrepared() {
        pendingInit?.run()
        pendingInit = null
    }

    companion object {

        private const val MSG_WHAT_ENCODE = 0x1

        private const val MSG_WHAT_STOP = 0x2
    }
}
