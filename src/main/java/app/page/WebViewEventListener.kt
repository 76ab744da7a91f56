package app.page

import com.syvonix.lib.applet.page.view.webview.PageWebView

/**
 * Receives what the page JS sends through a [PageWebView]'s bridge, on the UI thread.
 */
interface WebViewEventListener {

    fun onPublish(webView: PageWebView, event: String?, params: String?, viewIds: String?)

    fun onInvoke(webView: PageWebView, event: String?, params: String?, callbackIds: String?)
}
