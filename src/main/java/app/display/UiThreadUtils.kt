package app.display

import android.content.Context
import app.util.MainThread
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work on the main thread or on a background pool.
 */
object UiThreadUtils {

    private val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

    /**
     * Runs block at once when called on the main thread, otherwise posts it there. The context
     * only marks what the work belongs to; any context will do.
     */
    fun runOnUiThread(context: Context?, block: () -> Unit) {
        if (MainThread.isMainThread()) {
            block()
        } else {
            MainThread.getMainHandler2().post { block() }
        }
    }

    /**
     * Runs block on a background thread. What it throws is printed and goes no further. The
     * owner only marks what the work belongs to.
     */
    fun doAsync(owner: Any?, block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
