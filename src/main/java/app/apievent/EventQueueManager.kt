/*
 * Runs routed API events one at a time, and sends any event whose name is not in
 * finAppletApiEventTypes to the caller's failure lambda instead. postEvent queues routed events,
 * and processEvents dispatches the head event only when no other event is in flight. When dispatch
 * returns true, the event stays in flight until completeEvent arrives with its key; when it
 * returns false, the queue advances at once. Non-key events only build up until a key event has
 * turned processing on.
 */
package app.apievent

import android.os.Looper
import com.syvonix.lib.applet.client.FinAppTrace

internal class EventQueueManager {

    /**
     * The event whose dispatch returned true and which now waits for completeEvent with its key;
     * null when nothing is in flight.
     */
    private var handlingEvent: FinAppletApiEvent? = null
    /**
     * Set by the first key event and never cleared here; until then, non-key events are queued but
     * not processed.
     */
    private var handlingInProgress = false
    private val queue: EventQueue by lazy { EventQueue() }

    private fun isRoutedEvent(event: FinAppletApiEvent) =
        !event.name.isNullOrBlank() && finAppletApiEventTypes.contains(event.name)

    private fun processEvents() {
        isMainThread()

        if (queue.isQueueEmpty()) {
            FinAppTrace.d(TAG, "handleEvents queue is empty")
            return
        }
        if (handlingEvent != null) {
            FinAppTrace.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            return
        }
        handlingEvent = queue.dequeue()
        FinAppTrace.d(TAG, "handleEvents ${handlingEvent?.name}")
        // True means the handler finishes later and calls completeEvent; false means it is done
        // now, so the next event runs straight away.
        val ret = handlingEvent?.dispatch() ?: false
        FinAppTrace.d(TAG, "handleEvents handle result $ret")

        if (!ret) {
            advanceQueue()
        }
    }

    private fun addEvent(
        event: FinAppletApiEvent,
        continueIfNotRoutedEvent: () -> Unit
    ) {
        FinAppTrace.d(TAG, "addEvent $event")
        if (!isRoutedEvent(event)) {
            continueIfNotRoutedEvent.invoke()
            return
        }

        isMainThread()

        // A key event goes to the front of the queue and starts processing
        if (event.isKeyEvent) {
            queue.enqueueFirst(event)
            handlingInProgress = true
            processEvents()
        } else {
            // Only an empty queue starts processing here; when events are already waiting, the new
            // one joins the tail and runs once advanceQueue reaches it.
            if (queue.isQueueEmpty()) {
                queue.enqueue(event)
                if (handlingInProgress) {
                    processEvents()
                }
            } else {
                queue.enqueue(event)
            }
        }
    }

    private fun isMainThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }

    private fun advanceQueue() {
        handlingEvent = null
        processEvents()
    }

    fun completeEvent(key: String) {
        // A key that does not match the in-flight event is ignored, so a late or duplicate
        // completion cannot skip ahead in the queue.
        if (handlingEvent?.key == key) {
            advanceQueue()
        }
    }

    fun postEvent(event: FinAppletApiEvent, onFailure: () -> Unit) {
        addEvent(event, onFailure)
    }

    companion object {
        private const val TAG = "EventQueueManager"
    }
}
