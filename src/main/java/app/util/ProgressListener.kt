package app.util

/**
 * Gets the running byte total, the body's declared length and whether the body is exhausted.
 */
interface ProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
