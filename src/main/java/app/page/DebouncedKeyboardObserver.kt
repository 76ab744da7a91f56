/*
 * Collapses bursts of keyboard height reports into a single shown or hidden callback. Each report
 * stores its height and restarts a 50 ms timer on the main handler, so only the last height of a
 * burst is delivered. attach registers with a provider and detach unregisters.
 */
package app.page

import app.util.MainThread

open class DebouncedKeyboardObserver : KeyboardHeightObserver {
    private var provider: KeyboardHeightProvider? = null
    private var height = -1
    private var pending = false
    /**
     * Heights above zero count as shown. Zero and the initial -1 count as hidden, and the
     * orientation and isOpen arguments are not used.
     */
    private val showHideTask = Runnable {
        when {
            height > 0 -> onKeyboardShown(height)
            else -> onKeyboardHidden(height)
        }
        pending = false
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isOpen: Boolean) {
        if (pending) {
            MainThread.getMainHandler2().removeCallbacks(showHideTask)
        }
        MainThread.getMainHandler2().postDelayed(showHideTask, 50)
        pending = true
        this.height = height
    }

    fun attach(provider: KeyboardHeightProvider) {
        this.provider = provider
        provider.addObserver(this)
    }

    fun detach() {
        provider?.removeObserver(this)
        provider = null
    }

    open fun onKeyboardShown(height: Int) {}

    open fun onKeyboardHidden(height: Int) {}
}
