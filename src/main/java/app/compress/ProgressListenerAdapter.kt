/*
 * Forwards each progress value unchanged to a plain Kotlin function.
 */
package app.compress

internal class ProgressListenerAdapter(
        private val callback: (Float) -> Unit
) : ProgressListener {
    override fun onProgress(progress: Float) {
        callback(progress)
    }
}
