/*
 * EditText whose input connection turns single-character backward deletes into DEL key events and
 * tells registered callbacks about each text commit. Callbacks are buffered on the view and copied
 * into every new connection when the input method connects. A callback added later goes to both
 * the buffer and the live connection. Detaching clears the live connection's callbacks and drops
 * it, but keeps the buffer.
 */
package app.input

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import app.display.CollectionUtils

@SuppressLint("AppCompatCustomView")
open class HoldKeyboardEditText(
    context: Context,
    attributeSet: AttributeSet?
) : EditText(context, attributeSet) {

    private var connection: HoldKeyboardInputConnection? = null
    /**
     * Buffer that outlives connections; LinkedHashSet keeps insertion order and ignores a callback
     * added twice.
     */
    private var callbacks: MutableSet<HoldKeyboardInputConnection.CommitCallback>? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the connection's callbacks so a detached view stops notifying them. The buffered
        // set is kept for the connection made after the view is attached again.
        releaseConnection()
    }

    private fun releaseConnection() {
        connection?.clearCallbacks()
        connection = null
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // Passing true lets the wrapper's target be replaced later through
        // InputConnectionWrapper.setTarget.
        return HoldKeyboardInputConnection(
            super.onCreateInputConnection(outAttrs),
            true
        ).also {
            connection = it
            // The buffer is copied in only when non-empty; addCallbacks copies its entries, so
            // clearing the connection later leaves the view's buffer intact.
            callbacks.takeUnless { set -> set.isNullOrEmpty() }?.let {
                connection?.addCallbacks(it)
            }
        }
    }

    fun addCommitCallback(callback: HoldKeyboardInputConnection.CommitCallback) {
        if (callbacks == null) {
            callbacks = LinkedHashSet()
        }
        callbacks?.add(callback)
        // Also given to a live connection so it hears commits without waiting for the next
        // connection.
        connection?.addCallback(callback)
    }

    class HoldKeyboardInputConnection(
        inputConnection: InputConnection?,
        mutable: Boolean
    ) : InputConnectionWrapper(
        inputConnection,
        mutable
    ) {

        private var commitCallbacks: MutableSet<CommitCallback>? = null

        fun addCallback(callback: CommitCallback) {
            if (commitCallbacks == null) {
                commitCallbacks = LinkedHashSet()
            }
            commitCallbacks?.add(callback)
        }

        fun addCallbacks(collection: Set<CommitCallback>) {
            if (commitCallbacks == null) {
                commitCallbacks = LinkedHashSet()
            }
            commitCallbacks?.addAll(collection)
        }

        fun clearCallbacks() {
            // After this, the next addCallback or addCallbacks starts a fresh set.
            commitCallbacks?.clear()
            commitCallbacks = null
        }

        private fun notifyCallbacks(action: (cb: CommitCallback) -> Unit) {
            // Does nothing while no callback is registered.
            commitCallbacks?.let { CollectionUtils.forEach(it) { cb -> action(cb) } }
        }

        // A single-character backward delete is sent as DEL key events instead
        private fun handleDeleteKey(beforeLength: Int, afterLength: Int): Boolean? {
            // Only exactly one char before and none after qualifies; otherwise null sends the
            // caller to the default deletion. The result is true only if both events were
            // accepted, and the up event is not sent if the down event fails.
            return if (beforeLength == 1 && afterLength == 0) {
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else {
                null
            }
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            return handleDeleteKey(beforeLength, afterLength)
                ?: super.deleteSurroundingText(beforeLength, afterLength)
        }

        /**
         * The code-point variant is routed the same way, so deleting one code point backward also
         * becomes key events.
         */
        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            return handleDeleteKey(beforeLength, afterLength)
                ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // Callbacks see the text before it reaches the wrapped connection, and are called even
            // if that commit then fails.
            notifyCallbacks { cb -> cb.onCommit(text, newCursorPosition) }
            return super.commitText(text, newCursorPosition)
        }

        interface CommitCallback {

            fun onCommit(text: CharSequence?, newCursorPosition: Int)

        }

    }
}
