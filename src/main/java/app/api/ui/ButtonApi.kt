/*
 * Handles button openType events from applet script, choosing the action by the "method" field of
 * the parameters. Five of the six branches pass their action to apiListener.invokeButtonOpenType
 * as a block, together with the method name. The phone-number branch does this only after
 * AppletScopeManager grants the scope. The share branch calls the forward-menu helper directly and
 * never answers the callback. Several branches cast the context to FinAppHomeActivity, so the
 * handler must be built with that activity.
 */
package app.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonApi(context: Context, val apiListener: ApiListener) : BaseApi(context) {

    /**
     * Read once at construction; its appId keys the scope manager in the phone-number branch.
     */
    private val appContext: FinAppContext = apiListener.appContext

    override fun apis(): Array<String> {
        return arrayOf(API_BUTTON_EVENT)
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        FinAppTrace.d("ButtonModule", "invoke event=$event param=$param")
        // A null event or param returns without touching the callback, so the caller gets no
        // answer.
        if (event == null || param == null) return

        // org.json returns an empty string for a missing key, and that matches no branch, so
        // nothing happens.
        val method = param.optString("method") ?: return
        when (method) {
            "getPhoneNumber" -> {
                // A null appId becomes an empty string here.
                val manager = AppletScopeManager(context, appContext.appId.orEmpty())
                val request = ScopeRequest().apply {
                    addScope("scope.getPhoneNumber")
                    setAlwaysRequest(true)
                }
                manager.requestScope(request) { allowed ->
                    manager.authResultCallback("scope.getPhoneNumber", allowed)
                    if (allowed) {
                        apiListener.invokeButtonOpenType(method) { getPhoneNumber(callback?.callbackDelegate()) }
                    } else {
                        // A denial answers through authDeny with the event name instead of onFail.
                        callback.authDeny(event)
                    }
                }
            }
            "chooseAvatar" -> {
                apiListener.invokeButtonOpenType(method) { chooseAvatar(callback?.callbackDelegate()) }
            }
            "launchApp" -> {
                // This is null when there is no "params" object, and launchApp receives it as it
                // is.
                val appParameter = param.optJSONObject("params")?.optString("appParameter")
                apiListener.invokeButtonOpenType(method) {
                    if (launchApp(appParameter)) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
            "feedback" -> {
                // The feedback page gets a block that forwards its resulting params to feedback.
                apiListener.invokeButtonOpenType(method) { MoreMenuHelper.goToFeedbackPage(context as FinAppHomeActivity) { params -> feedback(params) } }
            }
            "share" -> {
                val activity = context as FinAppHomeActivity
                // Three arguments are null and the literal "button" is passed; this branch neither
                // wraps the call in invokeButtonOpenType nor answers the callback.
                MoreMenuHelper.invokeForwardMenuAction(activity, null, null,null, "button")
            }
            "contact" -> {
                // Without a "params" object a fresh empty one is filled with defaults instead.
                val params = param.optJSONObject("params") ?: JSONObject()

                val activity = (context as FinAppHomeActivity)
                val finAppInfo = activity.mFinAppInfo
                // The app title is filled in only when the caller's title is absent or empty.
                if (params.optString("sendMessageTitle").isNullOrEmpty()) {
                    params.put("sendMessageTitle", finAppInfo.appTitle)
                }

                if (params.optString("sendMessagePath").isNullOrEmpty()) {
                    // The page path is cut at its first '.', so "pages/index.html" becomes
                    // "pages/index". A path with no '.' stays whole, and with no current page the
                    // result is "".
                    val path = activity.currentPage?.pagePath?.run {
                        val hashIndex = indexOf('.')
                        substring(0, if (hashIndex < 0) length else hashIndex)
                    } ?: ""

                    params.put("sendMessagePath", path)
                }

                // The params are serialized after the defaults are filled in, so contact sees
                // them, and its Boolean result picks onSuccess or onFail.
                apiListener.invokeButtonOpenType(method) { if (contact(params.toString())) callback?.onSuccess(JSONObject()) else callback?.onFail() }
            }
        }
    }

    companion object {
        const val API_BUTTON_EVENT = "buttonOpenTypeEvent" // button openType 事件回调
    }
}
