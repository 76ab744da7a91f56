package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.display.dip
import app.ids.StringIds
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The applet's "more" menu, opened from the capsule: a panel over the dimmed page, at the bottom
 * in portrait and at the end side in landscape. Its forward item, shown once the applet asked for
 * it (showShareMenu), sends the page's onShareAppMessage to the service.
 */
class MoreMenu private constructor(context: Context) : FrameLayout(context) {

    interface MoreMenuListener {
        fun getWebViewId(): Int

        fun onMenuVisibilityChanged(open: Boolean)

        fun getPagePath(): String?

        fun getHtmlWebViewUrl(): String?
    }

    private val panel = LinearLayout(context)

    private val forwardItem = item(StringIds.moreMenuForward) { forward() }

    private var listener: MoreMenuListener? = null

    var showForwardMenuByAppletApi: Boolean? = null
        set(value) {
            field = value
            forwardItem.visibility = if (value == true) VISIBLE else GONE
        }

    init {
        visibility = GONE
        setBackgroundColor(0x66000000)
        setOnClickListener { toggle() }
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.isClickable = true
        forwardItem.visibility = GONE
        panel.addView(forwardItem)
        panel.addView(item(android.R.string.cancel) { toggle() })
        addView(panel)
        onOrientationChanged(Configuration.ORIENTATION_PORTRAIT)
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        this.listener = listener
    }

    fun toggle() {
        val open = visibility != VISIBLE
        visibility = if (open) VISIBLE else GONE
        listener?.onMenuVisibilityChanged(open)
    }

    fun onOrientationChanged(orientation: Int) {
        panel.layoutParams = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LayoutParams(dip(300), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END)
        } else {
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        }
    }

    private fun forward() {
        toggle()
        val listener = listener ?: return
        MoreMenuHelper.invokeForwardMenuAction(
            context as FinAppHomeActivity, listener.getPagePath(), listener.getHtmlWebViewUrl(),
            listener.getWebViewId(), "menu"
        )
    }

    private fun item(text: Int, onClick: () -> Unit) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(Color.BLACK)
        minHeight = dip(52)
        setOnClickListener { onClick() }
    }

    companion object {
        fun create(context: Context) = MoreMenu(context)
    }
}
