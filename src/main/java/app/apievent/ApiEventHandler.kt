package app.apievent

/**
 * Runs a queued event; true when it finishes later, through EventQueueManager.completeEvent.
 */
internal interface ApiEventHandler {
    fun handle(event: FinAppletApiEvent): Boolean
}
