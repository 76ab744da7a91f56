/*
 * Debounces by clearing every pending callback and message on the handler, so only the newest
 * action stays scheduled.
 */
package app.util

import android.os.Handler

object HandlerUtils {
    fun postDelayedReplacing(handler: Handler, delayMillis: Long, action: () -> Unit) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(ActionRunnable(action), delayMillis)
    }
}
