/*
 * Fills the scope dialog's auth notice once auth info arrives. The title falls back to a default
 * string resource when it is null or empty. Empty copy writing hands off to the dialog's
 * setAuthInfoWithDefault. Otherwise the text becomes a spannable with up to two clickable spans:
 * the custom document name opens a web view, and the complaint phrase opens the feedback page.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import app.ids.StringIds
import app.ids.ViewIds
import app.util.MainThread

internal class CustomAuthInfoCallback(private val scopeDialog: AppletScopeDialog, val customDocName: String?, val customDocUrl: String?) : IAuthInfoHandler.IAuthInfoCallback {
    override fun authInfoCallback(authInfo: IAuthInfoHandler.AuthInfo?) {
        // All view updates are posted to the main handler, so they run on the main thread
        // whichever thread calls this callback.
        MainThread.getMainHandler2().post(Runnable {
            val title = authInfo?.title
            val copyWriting = authInfo?.copyWriting
            if (title.isNullOrEmpty()) {
                scopeDialog.findViewById<TextView>(ViewIds.tvAuthNoticeTitle).setText(StringIds.f_default_preauth_title)
            } else {
                scopeDialog.findViewById<TextView>(ViewIds.tvAuthNoticeTitle).text = title
            }
            if (copyWriting.isNullOrEmpty()) {
                scopeDialog.setAuthInfoWithDefault(customDocName, customDocUrl)
            } else {
                val complaint = scopeDialog.context.getString(StringIds.fin_applet_complaint)
                // indexOf finds only the first match; -1 means no name was given or the name is
                // absent. For example, in "Read Policy X first" with name "Policy X", the start is
                // 5 and the span covers 5 to 13.
                val documentNameStartIndex: Int = if (customDocName.isNullOrEmpty()) -1 else copyWriting.indexOf(customDocName)
                val complaintStartIndex = copyWriting.indexOf(complaint)
                val sb = SpannableStringBuilder(copyWriting)
                // The document name becomes a link only when it is found and a URL is set;
                // otherwise it stays plain text.
                if (!customDocName.isNullOrEmpty() && documentNameStartIndex != -1) {
                    if (!customDocUrl.isNullOrEmpty()) {
                        sb.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                WebViewActivity.start(scopeDialog.context, customDocUrl, customDocName, "default")
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                // The link color is chosen at draw time, so it follows the
                                // dialog's dark-mode flag and its configured light and dark
                                // colors.
                                ds.color = (if (scopeDialog.systemDarkMode) scopeDialog.authViewConfig.linkDarkColor else scopeDialog.authViewConfig.linkLightColor)
                            }
                        }, documentNameStartIndex, documentNameStartIndex + customDocName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                // The complaint span is added whether or not the document span was, and it covers
                // only the first occurrence of the complaint string.
                if (complaintStartIndex != -1) {
                    sb.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            MoreMenuHelper.goToFeedbackPage(scopeDialog.activity)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = (if (scopeDialog.systemDarkMode) scopeDialog.authViewConfig.linkDarkColor else scopeDialog.authViewConfig.linkLightColor)
                        }
                    }, complaintStartIndex, complaintStartIndex + complaint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // ClickableSpan clicks are delivered only when the TextView uses
                // LinkMovementMethod, so this is set alongside the spannable text.
                scopeDialog.findViewById<TextView>(ViewIds.tvAuthNotice).movementMethod = LinkMovementMethod.getInstance()
                scopeDialog.findViewById<TextView>(ViewIds.tvAuthNotice).text = sb
            }
        })
    }
}
