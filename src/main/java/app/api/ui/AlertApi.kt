/*
 * Sets or clears the dialog message of one page, picked by its webview id, when applet script
 * asks. invoke reads the id, and for enabling also the message, from the JSON parameters and hands
 * them to setAlertEnabled. The callback gets success only when a page was reached, and failure
 * otherwise. Event names other than the two listed fall through and leave the callback unanswered.
 */
package app.api.ui

import android.content.Context
import app.display.orZero
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AlertApi(context: Context) : BaseApi(context) {

    /**
     * With enable true the page stores msg; with enable false its message is cleared and msg is
     * ignored.
     */
    private fun setAlertEnabled(webviewId: Int, enable: Boolean, msg: String): Boolean {
        // Only set when a page with this webview id ran the block.
        var success = false
        (context as FinAppHomeActivity).finAppletContainer.runOnPage(webviewId) {
            if (enable) {
                it.setDialogMessage(msg)
            } else {
                it.clearDialogMessage()
            }
            success = true
        }
        return success
    }

    /**
     * invoke matches on exactly these two names.
     */
    override fun apis(): Array<String> {
        return arrayOf(API_ENABLE_ALERT_BEFORE_UNLOAD, API_DISABLE_ALERT_BEFORE_UNLOAD)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            API_ENABLE_ALERT_BEFORE_UNLOAD -> {
                // A missing webviewId gives optInt's default of 0, so the call targets webview 0
                // instead of failing early.
                val webviewId = param.optInt("webviewId").orZero()
                val msg = param.optString("message") ?: ""
                if (setAlertEnabled(webviewId, enable = true, msg = msg)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            API_DISABLE_ALERT_BEFORE_UNLOAD -> {
                val webviewId = param.optInt("webviewId").orZero()
                // The disable path ignores msg, so an empty string is enough.
                if (setAlertEnabled(webviewId, enable = false, msg = "")) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    companion object {

        const val API_ENABLE_ALERT_BEFORE_UNLOAD = "enableAlertBeforeUnload"
        const val API_DISABLE_ALERT_BEFORE_UNLOAD = "disableAlertBeforeUnload"

    }
}
