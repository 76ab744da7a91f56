package app.util

import java.io.Closeable
import java.io.IOException

object StreamCloser {

    /**
     * Closes each non-null stream in order. A failure to close one is printed and does not stop
     * the others from being closed.
     */
    fun close(vararg closeables: Closeable?) {
        closeables.forEach {
            try {
                it?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
