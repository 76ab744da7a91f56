package app.input

import android.widget.FrameLayout
import app.page.PageCore
import app.util.KeyboardUtils
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * A page's native inputs: showKeyboard / updateInput go to the single-line editor,
 * textarea_showKeyboard / textarea_updateInput to the multi-line one, laid in editorParent. It
 * keeps the page's edit texts, the last shown being the current one, and while its page is shown
 * passes the keyboard height on to the editor in use.
 */
class TextEditorManagerImpl(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    private val editorParent: FrameLayout
) : AppletPageView {

    private val input = KeyboardInput(activity, pageCore, editorParent)

    private val textArea = TextAreaInput(activity, pageCore, editorParent)

    private var editor: TextEditor = input

    private val editTexts = ArrayList<InputEditText>()

    override fun addHeader(key: String?, value: String?) {
        editor = input
        input.show(InputEditText.EditTextType.INPUT, key.orEmpty(), value.orEmpty())
    }

    override fun setCookie(url: String?, value: String?) {
        input.doUpdate(url, value)
    }

    /**
     * KeyboardApi's updateInput, which answers its call itself.
     */
    override fun loadUrl(url: String) {
        input.doUpdate(url, null)
    }

    override fun dispatchEvent(event: String?, json: String?) {
        editor = textArea
        textArea.show(InputEditText.EditTextType.TEXTAREA, event.orEmpty(), json.orEmpty())
    }

    override fun putExtra(key: String?, value: String?) {
        textArea.doUpdate(key, value)
    }

    /**
     * The text area's confirm bar was tapped.
     */
    override fun reload() {
        textArea.sendConfirmEvent()
    }

    /**
     * hideKeyboard: the page's edit texts go and the keyboard closes.
     */
    override fun clearCache() {
        editorParent.removeAllViews()
        editTexts.clear()
        KeyboardUtils.hideKeyboard(activity)
        pageCore.idKeyboard.hide()
    }

    override fun setStyle(style: InputEditText) {
        editTexts.add(style)
    }

    override fun getOptions(): InputEditText = editTexts.lastOrNull() ?: InputEditText(activity)

    override fun getElapsedTime(): Long = editTexts.lastOrNull()?.inputId ?: -1L

    override fun getSize(): Pair<Int, Int>? = if (editTexts.isEmpty()) null else editor.getSelectionRange()

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isOpen: Boolean) {
        if (editTexts.isNotEmpty()) {
            editor.onKeyboardHeightChanged(height)
        }
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    override fun onPause() {
        pageCore.keyboardHeightProvider.removeObserver(this)
        KeyboardUtils.hideKeyboard(activity)
    }

    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
        clearCache()
    }
}
