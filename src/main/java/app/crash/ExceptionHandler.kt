/*
 * Records crashes whose stack passes through applet code, then hands every uncaught exception on
 * to the handler that was installed before. The object installs itself as the process-wide default
 * handler the first time it is accessed. Each uncaught exception is first checked by
 * handleException, which may store its stack trace as an event, and then goes to the previous
 * handler, or is only logged if there was none.
 */
package app.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.eventRecorder

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionHandler : Thread.UncaughtExceptionHandler {

    private const val TAG = "ExceptionHandler"

    /**
     * Property initializers run before init, so this captures the earlier handler before init
     * replaces it; the other order would store this object and uncaughtException would call itself
     * without end.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d(TAG, "init")
    }

    fun release() {
    }

    private fun stackTraceToString(e: Throwable): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        e.printStackTrace(printWriter)
        // Closing the PrintWriter flushes its buffered text into the StringWriter before it is
        // read.
        printWriter.close()
        return stringWriter.toString()
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        if (defaultHandler == null) {
            FinAppTrace.e(TAG, stackTraceToString(e))
            return
        }
        defaultHandler.uncaughtException(t, e)
    }

    private fun handleException(e: Throwable) {
        FinAppTrace.d(TAG, "handleException")
        val stackTraceElements = e.stackTrace
        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d(TAG, "handleException stackTraceElements is empty")
            return
        }
        // Only exceptions passing through applet code are recorded
        var firstAppletElement: StackTraceElement? = null
        // Frames are scanned from the throw point outward, and the loop stops at the first match;
        // whether any frame matches is all that decides the next step.
        for (element in stackTraceElements) {
            if (element.className?.startsWith("com.syvonix.lib.applet") == true) {
                firstAppletElement = element
                break
            }
        }
        if (firstAppletElement == null) {
            FinAppTrace.d(TAG, "handleException firstAppletElement is null")
            return
        }
        val stackTrace = stackTraceToString(e)
        FinAppTrace.d(TAG, "handleException $stackTrace")

        // Runs on the crashing thread before delegation, so the event is stored while the process
        // is still alive.
        eventRecorder.insertLaunchEvent(
            "",
            "",
            0,
            false,
            "",
            "",
            "",
            stackTrace,
            System.currentTimeMillis()
        )
    }
}
