package app.util

/**
 * Handed to a [BackgroundTask] body so it can publish progress to the main thread.
 */
interface ProgressUpdater {
    fun update(progress: Int)
}
