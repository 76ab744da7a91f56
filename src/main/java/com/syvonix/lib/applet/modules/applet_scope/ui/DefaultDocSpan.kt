/*
 * A clickable span for the default privacy document. When a custom URL is set it opens that page
 * directly. Otherwise it asks the applet store API for the privacy document, passing the app's
 * store config as JSON and the app id. On success it opens a web view with an empty URL, the
 * returned HTML, and a title made of the app title plus a resource string. Network failures and
 * unsuccessful responses both end in the same toast.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import applet.store.api.createAppletStoreApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.getResponseError
import app.display.showToastMessage
import app.ids.StringIds
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DefaultDocSpan(private val scopeDialog: AppletScopeDialog, val customDocUrl: String?, val guideTitle: String?, val appInfo: FinAppInfo) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (!customDocUrl.isNullOrEmpty()) {
            WebViewActivity.start(scopeDialog.context, customDocUrl, guideTitle, "default")
        } else {
            // The request is enqueued, so the click returns at once and the callbacks run later.
            createAppletStoreApi().getAppletPrivacyDoc(gSon.toJson(appInfo.finStoreConfig), appInfo.appId).enqueue(object : Callback<ApiResponse<PrivacyDoc>> {
                override fun onFailure(call: Call<ApiResponse<PrivacyDoc>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    scopeDialog.context.showToastMessage("隐私信息不存在")
                }

                override fun onResponse(call: Call<ApiResponse<PrivacyDoc>>, response: Response<ApiResponse<PrivacyDoc>>) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body() as ApiResponse<PrivacyDoc>
                        // If the response carries no data, a null HTML string is passed on to the
                        // web view.
                        WebViewActivity.start(scopeDialog.context, "", appInfo.appTitle + scopeDialog.context.getString(StringIds.f_default_docuemnt), "default", 0, apiResponse.data?.htmlStr)
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val responseError = response.errorBody()
                        val responseErrorMsg = responseError?.string()
                        // The error body is read as a string and parsed into an API error so that
                        // its message can be preferred over the raw text.
                        val apiErrorResponse = getResponseError(responseErrorMsg)
                        val error = apiErrorResponse?.error
                        // The error is built but only a toast is shown
                        Throwable(if (error != null && !error.isBlank()) error else responseErrorMsg)
                        scopeDialog.context.showToastMessage("隐私信息不存在")
                    }
                }
            })
        }
    }

    /**
     * Uses the dialog's dark-mode flag to pick between the configured link colors each time the
     * span is drawn.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = if (scopeDialog.systemDarkMode) scopeDialog.authViewConfig.linkDarkColor else scopeDialog.authViewConfig.linkLightColor
    }
}
