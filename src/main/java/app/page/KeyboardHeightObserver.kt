/*
 * Receives keyboard height changes; the offset callback is optional and has an empty default.
 */
package app.page

interface KeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int, isOpen: Boolean)
    fun onKeyboardOffsetChanged(offset: Int, orientation: Int) { }
}
