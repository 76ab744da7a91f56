/*
 * Detects whether code runs on the main thread and lazily provides one shared Handler bound to the
 * main Looper.
 */
package app.util

import android.os.Handler
import android.os.Looper

object MainThread {

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun isMainThread(): Boolean {
        return Looper.getMainLooper().thread === Thread.currentThread()
    }

    fun getMainHandler2(): Handler {
        return mainHandler
    }
}
