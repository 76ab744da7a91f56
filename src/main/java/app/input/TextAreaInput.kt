/*
 * A multi-line text editor built on the same base as the single-line input. It parses textarea
 * show and update parameters with gson and keeps autoHeight and showConfirmBar in fields that
 * later updates can overwrite. Its height is capped by the available space, the laid-out text
 * height and any max height. When the editor is hidden, it compares the line count with the last
 * one seen; on a change it reports the new height and line metrics to the page and repositions the
 * input. sendConfirmEvent reports the keyboard plus confirm bar height together with the value and
 * cursor.
 */
package app.input

import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import app.display.getCursorLine
import app.display.windowWidth
import app.display.px2dip
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject
import app.page.PageCore

class TextAreaInput(activity: FinAppHomeActivity, pageCore: PageCore, textEditorLayout: FrameLayout) :
    TextEditor(activity, pageCore, textEditorLayout) {
    override lateinit var showParams: ShowTextAreaParams
    private var autoHeight: Boolean = false
    private var showConfirmBar: Boolean = false
    /**
     * A count of -1 means no count has been taken yet, so the first onHidden always sees a change
     * and sends a line-change event.
     */
    private var lineCount = -1

    override fun isValidInput(paramsJson: String?): Boolean {
        if (paramsJson.isNullOrEmpty())
            return false
        showParams = try {
            gson.fromJson(
                paramsJson,
                ShowTextAreaParams::class.java
            )
        } catch (t: Exception) {
            null
        }
            ?: return false
        this.autoHeight = showParams.autoHeight
        this.showConfirmBar = showParams.showConfirmBar
        return true
    }

    override fun getUpdateParams(updateParamsJson: String?): UpdateParams? {
        return if (updateParamsJson.isNullOrEmpty()) {
            null
        } else try {
            val textAreaParams = gson.fromJson(
                updateParamsJson,
                UpdateTextAreaParams::class.java
            )
            // Parsing the update already overwrites the stored flags, but only for the fields that
            // are present.
            textAreaParams?.also {
                it.showConfirmBar?.apply { showConfirmBar = this }
                it.autoHeight?.apply { autoHeight = this }
            }
        } catch (t: Exception) {
            t.printStackTrace()
            null
        }
    }

    override fun onBindInput(editText: InputEditText) {
        setConfirmType(editText)
    }

    override fun updateTextAlign(editText: InputEditText, textAlign: String?) {
        editText.gravity = when (textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.TOP
            else -> Gravity.START or Gravity.TOP
        }
    }

    override fun configKeyboard(editText: InputEditText) {
        setInputType(editText)
    }

    override fun onInputReady(editText: InputEditText) = Unit

    override fun getInputHeight(editText: InputEditText): Int {
        // With autoHeight, the available space runs from the layout's top on screen, shifted by
        // its translationY, to the bottom of the content view. Otherwise it is the layout's own
        // height.
        val realHeight = if (isFullHeight()) {
            val location = intArrayOf(0, 0)
            textEditorLayout.getLocationOnScreen(location)
            val top = location[1]
            val contentView = activity.window.decorView.findViewById<View>(android.R.id.content)!!
            (contentView.height - top + textEditorLayout.translationY).toInt()
        } else {
            textEditorLayout.height
        }
        // Before a text layout exists, the content height is estimated as the visible line count
        // times the line height.
        val contentHeight = editText.layout?.height ?: (getVisibleLineCount() * editText.lineHeight)
        val max = editText.maxHeight
        // The result is the smallest of the available space, the content height and maxHeight when
        // positive. For example, space 600, content 240 and max 200 give 200.
        return if (max > 0) min(realHeight, min(contentHeight, max)) else min(realHeight, contentHeight)
    }

    override fun isFullHeight(): Boolean = autoHeight

    override fun shouldShowConfirmBar(): Boolean = showConfirmBar

    override fun onHidden() {
        val lastLineCount = lineCount
        lineCount = getCurrentEditText().lineCount
        if (lastLineCount != lineCount) {
            val lineHeight = getCurrentEditText().lineHeight
            // 高度
            val layout = getCurrentEditText().layout
            val height = layout?.height ?: (lineCount * lineHeight)
            // rpx scales the screen to 750 units wide. On a 1080 px screen, 300 px becomes
            // 300*750/1080 = 208 rpx.
            val rpxRatio = 750.0f / activity.windowWidth
            val heightRpx = (height * rpxRatio).toInt()
            val cb = JSONObject()
            cb.put("inputId", getInputId())
            cb.put("height", activity.px2dip(height).toInt())
            cb.put("heightRpx", heightRpx)
            cb.put("lineCount", lineCount)
            cb.put("lineHeight", activity.px2dip(lineHeight).toInt())

            sendEvent("custom_event_onTextareaLineChange", cb.toString())
            FinAppTrace.d(TAG, "custom_event_onTextareaLineChange : $cb")

            // After a line change, the input is repositioned against the current keyboard height.
            adjustInputPositionDelayed(keyboardHeight)
        }
    }

    override fun doUpdate(updateParams: String?, callback: String?): UpdateTextAreaParams? {
        FinAppTrace.d(TAG, "updateTextArea $updateParams, $callback")
        val textAreaParams = super.doUpdate(updateParams, callback)
        if (textAreaParams !is UpdateTextAreaParams) {
            return null
        }
        val cb = JSONObject()
        try {
            cb.put("inputId", textAreaParams.inputId)
        } catch (t: JSONException) {
            t.printStackTrace()
        }
        // Unlike the single-line editor, this passes the callback on even when it is null.
        pageCore.invokeCallback(callback, cb.toString())
        return textAreaParams
    }

    override fun setInputType(editText: InputEditText, password: Boolean?, type: String?) {
        // This only turns off single-line mode; password and type are not used for textareas.
        editText.isSingleLine = false
    }

    /**
     * With more than one line, this counts lines up to the cursor line from getCursorLine, with a
     * minimum of one. A one-line or empty field counts as one.
     */
    fun getVisibleLineCount() = if (getCurrentEditText().lineCount > 1)
        max(getCurrentEditText().getCursorLine(), 1) else 1

    override fun setConfirmType(editText: InputEditText, confirmType: String?) {
        // No IME action is requested for the multi-line field.
        val imeOptions = EditorInfo.IME_ACTION_NONE
        editText.imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    fun sendConfirmEvent() {
        val confirmBar = pageCore.textAreaConfirmBar
        // The reported height adds the confirm bar height to the keyboard height, or adds zero
        // when there is no bar.
        val keyboardHeight = this.keyboardHeight + (confirmBar?.height ?: 0)
        val rpxRatio = 750.0f / activity.windowWidth
        val heightRpx = (keyboardHeight * rpxRatio).toInt()
        val eventParams = JSONObject()
        try {
            eventParams.put("inputId", getInputId())
            eventParams.put("height", activity.px2dip(keyboardHeight).toInt())
            eventParams.put("heightRpx", heightRpx)
            eventParams.putOpt("cursor", getCurrentEditText().selectionStart)
            eventParams.putOpt("value", getCurrentEditText().text.toString())
            eventParams.put("lineCount", getCurrentEditText().lineCount)
            eventParams.put("lineHeight", activity.px2dip(getCurrentEditText().lineHeight).toInt())
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        sendEvent("custom_event_onKeyboardConfirm", eventParams.toString())
    }

    companion object {
        private const val TAG = "TextArea"
    }
}
