package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppContextProvider

/**
 * The default loading page: a spinner over the applet's title, and a failure layout with a title
 * and a message. Made in an applet activity, whose context gives the applet's title.
 */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    private val titleView = TextView(context)

    private val failureTitleView = TextView(context)

    private val failureMessageView = TextView(context)

    override val loadingLayout: View = column(ProgressBar(context), titleView)

    override val failureLayout: View = column(failureTitleView, failureMessageView)

    init {
        setBackgroundColor(0xffffffff.toInt())
        addView(loadingLayout)
        addView(failureLayout)
        failureLayout.visibility = View.GONE
        showTitle()
    }

    private fun column(vararg views: View): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        views.forEach { layout.addView(it) }
        return layout
    }

    private fun showTitle() {
        titleView.text = (context as? FinAppContextProvider)?.appContext?.finAppInfo?.appTitle
    }

    override fun onLoadingFailure(title: String?, message: String?) {
        failureTitleView.text = title
        failureMessageView.text = message
    }

    override fun update(restart: Boolean, visible: Boolean) {
        showTitle()
        failureLayout.visibility = View.GONE
        loadingLayout.visibility = View.VISIBLE
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
