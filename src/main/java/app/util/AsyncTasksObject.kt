package app.util

/**
 * The task builders of AsyncTasks.kt, called through their file's name.
 */
object AsyncTasks {

    fun <O> createSimpleTask(block: (ProgressUpdater) -> O): BackgroundTask<Unit, O> =
        app.util.createSimpleTask(block)
}
