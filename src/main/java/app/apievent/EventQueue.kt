/*
 * Event queue backed by a LinkedList: enqueue appends at the tail, enqueueFirst pushes to the
 * head, and dequeue removes from the head.
 */
package app.apievent

import java.util.LinkedList

internal class EventQueue {
    val events: LinkedList<FinAppletApiEvent> by lazy {
        LinkedList<FinAppletApiEvent>()
    }

    fun enqueueFirst(finAppletApiEvent: FinAppletApiEvent) {
        events.addFirst(finAppletApiEvent)
    }

    fun enqueue(finAppletApiEvent: FinAppletApiEvent) {
        events.addLast(finAppletApiEvent)
    }

    fun isQueueEmpty(): Boolean {
        return events.isEmpty()
    }

    /**
     * Throws NoSuchElementException when the list is empty, so callers check isQueueEmpty first.
     */
    fun dequeue(): FinAppletApiEvent {
        return events.removeFirst()
    }
}
