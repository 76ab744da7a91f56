package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import app.display.UiThreadUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's WebView: each one has its own view id, scripts run on the UI thread and scrolling is
 * reported to an [OnScrollListener].
 */
@SuppressLint("SetJavaScriptEnabled")
open class FinWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs), IWebView {

    private val number = nextId.incrementAndGet()

    private var onScrollListener: OnScrollListener? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
    }

    override fun getViewId(): Int = number

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    /** Public, for the page's cover layouts that follow the content height. */
    public override fun computeVerticalScrollRange(): Int = super.computeVerticalScrollRange()

    /** Runs a "javascript:" script; the prefix reads as a JS label, so it is evaluated as is. */
    fun loadJavaScript(js: String) {
        UiThreadUtils.runOnUiThread(context) { evaluateJavascript(js, null) }
    }

    /** Shows or hides the vertical scroll bar, and the horizontal one too when [horizontal]. */
    fun setScrollBarEnabled(enabled: Boolean, horizontal: Boolean) {
        isVerticalScrollBarEnabled = enabled
        if (horizontal) {
            isHorizontalScrollBarEnabled = enabled
        }
    }

    interface OnScrollListener {
        fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int)
    }

    private companion object {
        val nextId = AtomicInteger()
    }
}
