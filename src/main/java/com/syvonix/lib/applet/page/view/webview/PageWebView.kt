package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import app.display.UiThreadUtils
import app.page.WebViewEventListener

/**
 * The web view of one applet page. The page JS reaches the SDK through [pageWebViewBridge]; the
 * bridge also records when the page reported its view ready and its DOM loaded.
 */
@SuppressLint("JavascriptInterface")
class PageWebView(context: Context) : FinWebView(context) {

    val pageWebViewBridge = PageWebViewBridge(this)

    private var swipeListener: IWebView.Listener? = null

    private var onPassivityTouchListener: OnPassivityTouchListener? = null

    /** While true, touches on the page are not reported, so they leave the keyboard up. */
    private var holdKeyboard: Boolean? = null

    init {
        addJavascriptInterface(pageWebViewBridge, PageWebViewBridge.NAME)
    }

    fun isViewReady() = pageWebViewBridge.viewReady

    fun isDomContentLoaded() = pageWebViewBridge.domContentLoaded

    /** True once a page has been loaded in full. */
    fun isLoaded() = url != null && progress == 100

    fun setSwipeListener(listener: IWebView.Listener?) {
        swipeListener = listener
    }

    fun setOnPassivityTouchListener(listener: OnPassivityTouchListener?) {
        onPassivityTouchListener = listener
    }

    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        this.holdKeyboard = holdKeyboard
    }

    private fun passivityListener() = onPassivityTouchListener.takeIf { holdKeyboard != true }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        passivityListener()?.onDispatchTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        passivityListener()?.onInterceptTouchEvent(event)
        return super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        passivityListener()?.onTouchEvent(event)
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> swipeListener?.setEnableGesture(!canScrollHorizontally(-1))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> swipeListener?.setEnableGesture(true)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Told of the touches on the page without taking part in their handling.
     */
    interface OnPassivityTouchListener {
        fun onDispatchTouchEvent(event: MotionEvent?)

        fun onTouchEvent(event: MotionEvent?)

        fun onInterceptTouchEvent(event: MotionEvent?)
    }
}

/**
 * What the page JS calls as [NAME]: events for the service ([publish]) and calls of the page's
 * native components ([invoke]), handed to the listener on the UI thread.
 */
class PageWebViewBridge(private val webView: PageWebView) {

    private var listener: WebViewEventListener? = null

    var viewReady = false
        private set

    var domContentLoaded = false
        private set

    fun setEventListener(listener: WebViewEventListener?) {
        this.listener = listener
    }

    @JavascriptInterface
    fun publish(event: String?, params: String?, viewIds: String?) {
        when (event) {
            "custom_event_viewReady" -> viewReady = true
            "custom_event_DOMContentLoaded" -> domContentLoaded = true
        }
        UiThreadUtils.runOnUiThread(webView.context) { listener?.onPublish(webView, event, params, viewIds) }
    }

    @JavascriptInterface
    fun invoke(event: String?, params: String?, callbackIds: String?) {
        UiThreadUtils.runOnUiThread(webView.context) { listener?.onInvoke(webView, event, params, callbackIds) }
    }

    companion object {
        /** The name the page JS reaches the native bridge under, as the service's ServiceNativeBridge. */
        const val NAME = "FinChatNativeBridge"
    }
}
