package app.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers of one activity. A copy-on-write list lets an observer remove itself while a step
 * is being told.
 */
class LifecycleRegistry {

    private val observers = CopyOnWriteArrayList<LifecycleCallback>()

    fun addObserver(observer: LifecycleCallback) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: LifecycleCallback) {
        observers.remove(observer)
    }

    fun dispatch(step: (LifecycleCallback) -> Unit) {
        observers.forEach(step)
    }
}
