package com.syvonix.lib.applet.modules.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a web page, or the given HTML when there is some, under the given title (the cast tips,
 * the applet's privacy document).
 */
class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        val html = intent.getStringExtra(EXTRA_HTML)
        if (html.isNullOrEmpty()) {
            webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        } else {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_HTML = "html"

        /**
         * type is the page style ("default"); flags are added to the launch intent.
         */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, url: String?, title: String?, type: String = "default", flags: Int = 0, html: String? = null) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java).addFlags(flags)
                    .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title).putExtra("type", type).putExtra(EXTRA_HTML, html)
            )
        }
    }
}
