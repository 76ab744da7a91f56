package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File

/**
 * The pool of page web views. A split applet's pages are injected into the framework's page
 * frame, so a web view handed out has the frame loading already; [prepare] starts one ahead.
 */
class WebViewManager(private val activity: FinAppHomeActivity) {

    private var prepared: PageWebView? = null

    fun prepare() {
        if (prepared == null) {
            prepared = create()
        }
    }

    fun obtainPageWebView(): PageWebView {
        val webView = prepared ?: create()
        prepared = null
        return webView
    }

    private fun create() = PageWebView(activity).apply {
        val container = activity.finAppletContainer
        if (container.appDataSource.getAppletLoader().isAppReady()) {
            loadUrl("file://" + File(container.appConfig.getMiniAppSourcePath(activity), PAGE_FRAME).absolutePath)
        }
    }

    private companion object {
        const val PAGE_FRAME = "page-frame.html"
    }
}
