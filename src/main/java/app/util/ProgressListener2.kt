/*
 * Receives upload progress: bytes written so far, total length and completion.
 */
package app.util

interface ProgressListener2 {
    fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean)
}
