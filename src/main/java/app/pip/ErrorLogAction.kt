/*
 * Error handler that logs the throwable under the VideoPlayer tag through FinAppTrace.d, then
 * prints its stack trace.
 */
package app.pip

import com.syvonix.lib.applet.client.FinAppTrace

internal object ErrorLogAction : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        logError(error)
    }

    private fun logError(error: Throwable) {
        FinAppTrace.d("VideoPlayer", "capture onError $error")
        error.printStackTrace()
    }
}
