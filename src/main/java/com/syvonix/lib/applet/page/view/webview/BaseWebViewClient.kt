package com.syvonix.lib.applet.page.view.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.web.WebResource

/**
 * A WebViewClient that reports the page's load steps to a [Callback].
 */
open class BaseWebViewClient(protected val callback: Callback) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callback.onPageStarted(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        callback.onPageFinished(view, url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        callback.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        callback.onReceivedError(
            view, error?.errorCode?.toString(), request?.isForMainFrame == true, error?.description?.toString()
        )
    }

    interface Callback {
        fun onPageStarted(webView: WebView, url: String) {}

        /** A resource the client served itself; null when it was not found. */
        fun onResourceLoaded(resource: WebResource?, url: String?) {}

        fun onPageFinished(view: WebView, url: String) {}

        fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {}

        fun onReceivedError(view: WebView?, errorCode: String?, isForMainFrame: Boolean, errorDescription: String?) {}
    }
}
