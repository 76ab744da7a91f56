package com.syvonix.lib.applet.page.view.moremenu

import android.os.Bundle
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/** More-menu actions that buttons and the scope dialog also start. */
object MoreMenuHelper {

    /**
     * Hands the applet's feedback data (appId, appTitle, the current page's path) to onFeedback,
     * which by default is the host's feedback handler in the main process.
     */
    fun goToFeedbackPage(
        activity: FinAppHomeActivity,
        onFeedback: (Bundle) -> Unit = { params -> activity.invokeAidlServerApi("feedback") { it.feedback(params) } }
    ) {
        val info = activity.mFinAppInfo
        onFeedback(Bundle().apply {
            putString("appId", info.appId)
            putString("appTitle", info.appTitle)
            putString("path", activity.currentPage?.pagePath)
        })
    }

    /**
     * Sends the page's onShareAppMessage to the service, as the menu's forward item does; null
     * arguments are taken from the current page.
     */
    fun invokeForwardMenuAction(activity: FinAppHomeActivity, path: String?, webViewUrl: String?, webViewId: Int?, from: String) {
        val page = activity.currentPage
        val params = JSONObject().put("from", from).put("path", path ?: page?.pagePath)
            .put("webViewUrl", webViewUrl ?: page?.htmlWebViewUrl)
        activity.notifyServiceSubscribeHandler("onShareAppMessage", params.toString(), webViewId ?: page?.webViewId ?: 0)
    }
}
