/*
 * Factory helpers for BackgroundTask; createSimpleTask adapts a block that takes no input by
 * passing Unit as the input.
 */
package app.util

fun <I, O> createTask(
    input: I?,
    block: (ProgressUpdater, I?) -> O
): BackgroundTask<I, O> {
    return BackgroundTask(input, block)
}

fun <O> createSimpleTask(
    block: (ProgressUpdater) -> O
): BackgroundTask<Unit, O> {
    return createTask(Unit) { progressUpdater, _ ->
        block(progressUpdater)
    }
}
