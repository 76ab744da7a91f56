/*
 * Wraps a Kotlin function as a Runnable so Handler APIs can post it.
 */
package app.util

internal class ActionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
