// Stand-in for the video transcoder library's progress listener (VideoProcessor-like), which no
// registry serves.
package app.compress

interface ProgressListener {
    /** [progress] runs from 0 to 1. */
    fun onProgress(progress: Float)
}
