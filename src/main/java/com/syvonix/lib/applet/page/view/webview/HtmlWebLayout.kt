package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import app.domain.DomainCheckResult
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event

/**
 * The HTML page a page shows over itself (insertHTMLWebView). Its JS calls the page-side APIs
 * through [webApisManager] and publishes as the page it covers; its history goes back first.
 */
@SuppressLint("ViewConstructor", "JavascriptInterface")
class HtmlWebLayout(
    context: Context,
    appConfig: AppConfig,
    private val webApisManager: WebApisManager,
    private val pageWebView: PageWebView,
    private val callback: Callback
) : FrameLayout(context) {

    val webView = FinWebView(context)

    private var needClearWebViewHistory = false

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    val url: String?
        get() = webView.url

    val userAgent: String
        get() = webView.settings.userAgentString

    init {
        webView.webViewClient = PageWebViewClient(appConfig, object : BaseWebViewClient.Callback {
            /** Each page the overlay opens is checked against the applet's business domains. */
            override fun onPageStarted(webView: WebView, url: String) {
                applyDomainCheck((context as FinAppHomeActivity).finAppletContainer.appContext
                    .domainChecker.checkBusinessUrl(url))
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                if (needClearWebViewHistory) {
                    view.clearHistory()
                    needClearWebViewHistory = false
                }
                callback.onNavigationStateChanged()
            }
        })
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                callback.onReceivedTitle(title)
            }

            override fun onShowFileChooser(
                view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                try {
                    (context as Activity).startActivityForResult(params?.createIntent(), REQUEST_CODE_FILE_CHOOSER)
                } catch (e: ActivityNotFoundException) {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }
                return true
            }
        }
        webView.addJavascriptInterface(Bridge(), PageWebViewBridge.NAME)
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /** Shows the layout and loads [url] with the extra request [headers]. */
    fun open(url: String, headers: Map<String, String>?) {
        visibility = VISIBLE
        webView.loadUrl(url, headers ?: emptyMap())
    }

    fun load(url: String) = webView.loadUrl(url)

    /** The next history update clears the history, so going back stops at the page loaded next. */
    fun setNeedClearWebViewHistory(needClear: Boolean) {
        needClearWebViewHistory = needClear
    }

    fun canGoBack() = visibility == VISIBLE && webView.canGoBack()

    fun goBack(): Boolean {
        if (!webView.canGoBack()) {
            return false
        }
        webView.goBack()
        return true
    }

    /** Only an illegal domain hides the web content. */
    fun applyDomainCheck(result: DomainCheckResult) {
        webView.visibility = if (result.isLegal()) VISIBLE else INVISIBLE
    }

    fun evaluateJavascript(js: String, resultCallback: ValueCallback<String>?) {
        webView.evaluateJavascript(js, resultCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    interface Callback {
        fun onNavigationStateChanged()

        fun onReceivedTitle(title: String?)
    }

    /**
     * What the HTML page's JS calls: the APIs answer into this page, the events go out as the
     * covered page's.
     */
    private inner class Bridge : IBridge {

        /** The page-side APIs answer asynchronously only. */
        @JavascriptInterface
        override fun invoke(event: String?, params: String?): String = apiFailString(event)

        @JavascriptInterface
        override fun invoke(event: String?, params: String?, callbackId: String?) =
            webApisManager.handleEvent(Event(event, params, callbackId), this, pageWebView)

        @JavascriptInterface
        override fun publish(event: String?, params: String?, viewIds: String?) =
            pageWebView.pageWebViewBridge.publish(event, params, viewIds)

        override fun callback(event: String?, params: String?) =
            webView.loadJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($event,$params)")

        override fun webInvoke(event: String?, params: String?, callbackId: String?) = invoke(event, params, callbackId)

        override fun webPublish(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)

        override fun webCallback(event: String?, params: String?) = callback(event, params)
    }

    private companion object {
        const val REQUEST_CODE_FILE_CHOOSER = 0x4854
    }
}
