package app.input

import android.text.Editable
import android.text.TextWatcher

/**
 * Sends each edit of the attached edit text to the page and the service as its new value, then
 * lets the editor report a line change.
 */
class TextEditorWatcher(private val editor: TextEditor) : TextWatcher {

    private var editText: InputEditText? = null

    fun attach(editText: InputEditText) {
        detach()
        this.editText = editText
        editText.addTextChangedListener(this)
    }

    fun detach() {
        editText?.removeTextChangedListener(this)
        editText = null
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val editText = editText ?: return
        editor.sendKeyboardValue(editText, s.toString(), false)
        editor.onHidden()
    }
}
