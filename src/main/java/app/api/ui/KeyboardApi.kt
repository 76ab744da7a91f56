/*
 * Serves keyboard and text-input requests from applet script against the activity the handler is
 * built with, choosing the action by event name. Most paths reach the page through the activity's
 * applet container or its current page and answer the shared ICallback directly. The update path
 * answers only from inside the page block run for the given webview id.
 */
package app.api.ui

import app.page.ElementStyles
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class KeyboardApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(API_HIDE_KEYBOARD, API_GET_SELECTED_TEXT_RANGE, API_UPDATE_INPUT, API_SHOW_KEYBOARD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            API_HIDE_KEYBOARD -> {
                hideKeyboard(callback)
            }
            API_SHOW_KEYBOARD -> {
                showKeyboard(callback)
            }
            API_UPDATE_INPUT -> {
                // getInt throws JSONException when webviewId is missing or not numeric, unlike the
                // optInt used elsewhere.
                val webviewId = param.getInt("webviewId")
                // If runOnPage does not run the block, the callback is neither answered with
                // success nor with failure.
                activity.finAppletContainer.runOnPage(webviewId) {
                    // The whole parameter object, webviewId included, goes to the page as a
                    // string.
                    it.currentPageCore.handleTextEditorParams(param.toString())
                    callback.onSuccess(apiOk(event))
                }
            }
            API_GET_SELECTED_TEXT_RANGE -> {
                reportSelectedTextRange(callback)
            }
        }
    }

    private fun hideKeyboard(callback: ICallback) {
        // Every step is null-safe, so a missing page manager, page or editor manager skips the
        // clearing but still reports success.
        activity.finAppletContainer.getPageManager()?.currentPage?.currentPageCore?.textEditorManager?.clearCache()
        callback.onSuccess(null)
    }

    private fun showKeyboard(callback: ICallback) {
        val activityContext = context as? FinAppHomeActivity
        // Both paths answer the callback; showing the keyboard reports success with no data.
        if (activityContext == null) {
            callback.onFail()
            return
        }

        ElementStyles.showSoftInput(activityContext)
        callback.onSuccess(null)
    }

    private fun reportSelectedTextRange(callback: ICallback) {
        // The pair becomes start and end, so (2, 5) is reported as {"start":2,"end":5}.
        val selectedTextRange = activity.currentPage?.selectedTextRange
        if (selectedTextRange == null) {
            // There is no current page, or it has no selection range.
            callback.onFail()
        } else {
            callback.onSuccess(JSONObject().put("start", selectedTextRange.first).put("end", selectedTextRange.second))
        }
    }

    companion object {
        const val API_HIDE_KEYBOARD = "hideKeyboard"
        const val API_GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
        const val API_UPDATE_INPUT = "updateInput"
        const val API_SHOW_KEYBOARD = "showKeyboard"
    }

}
