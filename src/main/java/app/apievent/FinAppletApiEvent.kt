/*
 * Event data plus its handler; dispatch passes the event to ApiEventHandler.handle and returns
 * that result.
 */
package app.apievent

internal data class FinAppletApiEvent(
    val name: String,
    val key: String,
    val isKeyEvent: Boolean,
    private val handler: ApiEventHandler
) {
    fun dispatch(): Boolean = handler.handle(this)
}
