/*
 * A single-line text editor that parses show and update parameters from JSON with gson. It maps
 * their string options onto Android input types, IME actions and gravity. The numeric kinds
 * (number, digit and idcard) are bound to a custom keyboard view, while the other kinds use the
 * system keyboard, with an optional password variation. Pressing the IME action sends a
 * keyboard-confirm event with the id, value and cursor, and hides the keyboard unless hold is set.
 * An update reapplies only the fields it contains and then answers the callback with the input id.
 */
package app.input

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import org.json.JSONException
import org.json.JSONObject
import app.page.PageCore
import app.util.KeyboardUtils

class KeyboardInput(activity: FinAppHomeActivity, pageCore: PageCore, textEditorLayout: FrameLayout) :
    TextEditor(activity, pageCore, textEditorLayout) {

    override lateinit var showParams: ShowKeyboardParams

    override fun isValidInput(paramsJson: String?): Boolean {
        if (paramsJson.isNullOrEmpty())
            return false
        // An exception and a null result from gson both end in return false, and then neither
        // showParams nor the hold flag is assigned.
        showParams = try {
            gson.fromJson(paramsJson, ShowKeyboardParams::class.java)
        } catch (t: Exception) {
            null
        }
            ?: return false
        setKeyboardHold(showParams.confirmHold)
        return true
    }

    override fun getUpdateParams(updateParamsJson: String?): UpdateParams? {
        // Null or empty JSON gives no update, and a parse error is printed and also gives null.
        return if (updateParamsJson.isNullOrEmpty())
            null
        else try {
            gson.fromJson(
                updateParamsJson,
                UpdateInputParams::class.java
            )
        } catch (t: Exception) {
            t.printStackTrace()
            null
        }
    }

    override fun onBindInput(editText: InputEditText) {
        setConfirmType(editText, showParams.confirmType)
    }

    override fun updateTextAlign(editText: InputEditText, textAlign: String?) {
        editText.gravity = when (textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    override fun configKeyboard(editText: InputEditText) {
        setInputType(editText, showParams.password, showParams.type)
    }

    override fun onInputReady(editText: InputEditText) {
        // Returning true consumes every editor action, whatever its action id.
        editText.setOnEditorActionListener { _, _, _ ->
            val eventParams = JSONObject()
            try {
                val value = editText.text.toString()
                eventParams.put("inputId", editText.inputId)
                eventParams.put("value", value)
                eventParams.put("cursor", editText.selectionStart)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            sendEvent("custom_event_onKeyboardConfirm", eventParams.toString())

            if (!isHoldKeyboard()) {
                KeyboardUtils.hideKeyboard(activity)
            }
            true
        }
    }

    /**
     * A single-line input never stretches to full height and never asks for the confirm bar.
     */
    override fun isFullHeight(): Boolean = false

    /**
     * The input takes the current height of the editor layout.
     */
    override fun getInputHeight(editText: InputEditText): Int = textEditorLayout.height

    override fun doUpdate(updateParams: String?, callback: String?): UpdateInputParams? {
        FinAppTrace.d(TAG, "updateInput $updateParams, $callback")
        val keyboardParams = super.doUpdate(updateParams, callback)
        // This covers both a null result from the base update and parameters of another type.
        if (keyboardParams !is UpdateInputParams) {
            return null
        }

        // Each option is reapplied only when the update contains it, so absent fields keep their
        // current setting.
        keyboardParams.confirmHold?.also {
            setKeyboardHold(it)
        }
        val password = keyboardParams.password
        val type = keyboardParams.type
        // Password and type are applied together because one inputType value encodes both. If only
        // password=true is sent, type is null, so the field leaves any numeric keyboard and
        // becomes plain text with the password variation.
        if (password != null || type != null) {
            setInputType(getCurrentEditText(), password, type)
        }

        keyboardParams.confirmType?.also {
            setConfirmType(getCurrentEditText(), it)
        }
        val cb = JSONObject()
        try {
            cb.put("inputId", keyboardParams.inputId)
        } catch (t: JSONException) {
            t.printStackTrace()
        }
        // The page callback runs only when a callback name was given.
        if (callback != null) {
            pageCore.invokeCallback(callback, cb.toString())
        }
        return keyboardParams
    }

    override fun setInputType(editText: InputEditText, password: Boolean?, type: String?) {
        // A null type is not in this list, so it takes the system-keyboard branch.
        val isNumType = type in listOf("number", "digit", "idcard")
        if (isNumType) {
            // idcard keeps a plain text class here but is still bound to the custom keyboard view
            // below.
            editText.inputType = when (type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> InputType.TYPE_CLASS_TEXT
            }
            getKeyboardView().editText = editText
            // The non-null assertion holds because type matched one of the listed strings.
            getKeyboardView().setKeyboardType(type!!)
            editText.setCustomKeyboard(true)
        } else {
            // Unbinds the custom keyboard view from any field before the system keyboard is used.
            getKeyboardView().editText = null
            editText.inputType = if (password == true)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
        }
    }

    override fun setConfirmType(editText: InputEditText, confirmType: String?) {
        val imeOptions = when (confirmType) {
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            else -> EditorInfo.IME_ACTION_DONE
        }
        // IME_FLAG_NO_EXTRACT_UI stops the IME from switching to its full-screen extract editor,
        // for example in landscape.
        editText.imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    override fun shouldShowConfirmBar(): Boolean = false

    override fun onHidden() {
    }

    companion object {
        private const val TAG = "Input"
    }
}
