package com.syvonix.lib.applet.page.view.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.display.isFinFileUrl
import app.web.WebResource
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * The client of a page web view: it serves the applet's "finfile://" files, which the WebView
 * cannot load itself, from the applet's file directories.
 */
class PageWebViewClient(private val appConfig: AppConfig, callback: Callback) : BaseWebViewClient(callback) {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (!url.isFinFileUrl()) {
            return super.shouldInterceptRequest(view, request)
        }
        val path = appConfig.getFinFileAbsolutePath(view.context, url)
        val resource = path?.let { File(it) }?.takeIf { it.isFile }?.let { WebResource(it) }
        callback.onResourceLoaded(resource, url)
        return resource?.toResponse()
    }
}
