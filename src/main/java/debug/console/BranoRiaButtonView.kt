/*
 * Overlays a draggable "branoRia" button and, after a tap, a full-size web view that prints the
 * log lines. The button starts invisible until setPosition reveals it once the layout has a
 * height. A ViewDragHelper with BranoRiaDragCallback moves the button, and that callback reads
 * bottomMargin, edgeMargin, lastX and lastY from here to clamp drags.
 */
package debug.console

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import app.display.dip
import app.ids.DrawableIds
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * branoRia button view
 */
internal class BranoRiaButtonView(context: Context) : FrameLayout(context) {

    val branoRiaBtn = TextView(context).apply {
        visibility = View.INVISIBLE
        setBackgroundResource(DrawableIds.branoRiaButtonBackground)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        setTextColor(Color.WHITE)
        text = "branoRia"
    }

    var branoRiaWebView: FinWebView? = null

    /**
     * The log lines the console claimed; its web view shows them, one a line.
     */
    var logs: List<String> = emptyList()
        set(value) {
            field = value
            // Before the web view exists the list is only stored; createWebView renders it when it
            // creates the view.
            branoRiaWebView?.let { showLogs(it) }
        }

    internal val bottomMargin = dip(15)
    internal val edgeMargin = dip(10.5f)
    internal var lastX: Int = 0
    internal var lastY: Int = 0

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, BranoRiaDragCallback(this))

    init {
        addView(branoRiaBtn, LayoutParams(dip(106), dip(48)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            bottomMargin = this@BranoRiaButtonView.bottomMargin
        })
        // A tap opens the console over the page; the button hides while it is shown.
        branoRiaBtn.setOnClickListener {
            (branoRiaWebView ?: createWebView()).visibility = View.VISIBLE
            branoRiaBtn.visibility = View.GONE
        }
    }

    fun createWebView(): FinWebView {
        branoRiaWebView = FinWebView(context).apply {
            visibility = View.GONE
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Index 0 places the web view beneath the button. It starts GONE, so only the click
        // handler makes it appear.
        addView(branoRiaWebView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        showLogs(branoRiaWebView!!)
        return branoRiaWebView!!
    }

    /**
     * Lines are joined with newlines, HTML-escaped so markup shows as text, and wrapped in pre so
     * the line breaks survive.
     */
    private fun showLogs(webView: FinWebView) = webView.loadDataWithBaseURL(null,
        "<pre>${TextUtils.htmlEncode(logs.joinToString("\n"))}</pre>", "text/html", "UTF-8", null)

    fun setPosition(x: Int, y: Int, isUpdate: Boolean) {
        lastX = x
        lastY = y
        if (isUpdate) {
            // Posting defers the work until after layout. A height of 0 means the view is not
            // measured yet, so nothing moves, though lastX and lastY are already stored.
            post {
                val vHeight = height
                if (vHeight == 0) {
                    return@post
                }
                val lp = branoRiaBtn.layoutParams as LayoutParams
                // Example in pixels: height 1000, x 200, button height 144 and edgeMargin 31 give
                // upper 687, so a bottomMargin of 800 drops to 687 but not below bottomMargin.
                // With y 100, lower is 587, and a button bottom past it sets the margin to max(69,
                // bottomMargin).
                val upper = vHeight - x - branoRiaBtn.height + edgeMargin
                if (lp.bottomMargin > upper) {
                    lp.bottomMargin = maxOf(upper, bottomMargin)
                    branoRiaBtn.layoutParams = lp
                }
                val lower = upper - y
                if (branoRiaBtn.bottom > lower) {
                    lp.bottomMargin = maxOf(lastY - edgeMargin, bottomMargin)
                    branoRiaBtn.layoutParams = lp
                }

                // The button reappears unless the console web view is currently showing.
                if (branoRiaWebView == null || branoRiaWebView!!.visibility != View.VISIBLE) {
                    branoRiaBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    fun updateButtonPosition() {
        (branoRiaBtn.layoutParams as LayoutParams).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            // With edgeMargin 31, lastY 100 gives a margin of 69, while lastY 50 falls back to
            // bottomMargin.
            bottomMargin = maxOf(lastY - edgeMargin, this@BranoRiaButtonView.bottomMargin)
            branoRiaBtn.layoutParams = this
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is fed to the drag helper, and returning false reports it as not consumed by
        // this layout.
        dragHelper.processTouchEvent(event)
        return false
    }

}
