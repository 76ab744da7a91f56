package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.display.dip
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * A page's title bar: back and home buttons at the left and the title in the middle, in a row
 * below the top padding the page gives it for the status bar. The capsule stays in the applet's
 * root layout; with adaptToCapsule the bar keeps its title clear of it and lines it up with the row.
 */
class NavigationBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val rowHeight = dip(44)

    private val backButton = ImageButton(context)

    private val homeButton = ImageButton(context)

    private val titleView = TextView(context)

    private var capsuleView: CapsuleView? = null

    var adaptToCapsule = false
        set(value) {
            field = value
            alignCapsule()
        }

    /**
     * "default", "custom", "customV2" or "hide"; the page shows or hides the bar for it.
     */
    var navigationStyle: String? = null

    init {
        val buttons = LinearLayout(context)
        backButton.setImageResource(R.drawable.abc_ic_ab_back_material)
        backButton.setOnClickListener { (context as Activity).onBackPressed() }
        homeButton.setImageResource(R.drawable.fin_applet_ic_home)
        homeButton.setOnClickListener { goHome() }
        // The back button shows until the page hides it (on the first page); the home button
        // shows when the page asks for it.
        homeButton.visibility = View.GONE
        listOf(backButton, homeButton).forEach {
            it.setBackgroundColor(Color.TRANSPARENT)
            buttons.addView(it, LinearLayout.LayoutParams(rowHeight, rowHeight))
        }
        addView(buttons, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight, Gravity.BOTTOM))
        titleView.textSize = 17f
        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = Gravity.CENTER
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            leftMargin = rowHeight * 2
            rightMargin = rowHeight * 2
        })
    }

    fun getBarHeight(): Int = rowHeight

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
    }

    fun setLeftBtnColor(color: Int) {
        backButton.setColorFilter(color)
        homeButton.setColorFilter(color)
    }

    fun showBackButton(context: Context, color: Int, animate: Boolean) {
        setLeftBtnColor(color)
        show(backButton, true, animate)
    }

    fun hideBackButton(animate: Boolean) {
        show(backButton, false, animate)
    }

    /**
     * The home button reLaunches the applet's root page.
     */
    fun setHomeButton(visible: Boolean, context: Context?, color: Int?) {
        if (color != null) {
            homeButton.setColorFilter(color)
        }
        show(homeButton, visible, false)
    }

    /**
     * Back to a bar with no buttons and no title.
     */
    fun resetState() {
        backButton.visibility = View.GONE
        homeButton.visibility = View.GONE
        titleView.text = null
    }

    /**
     * The bar opens no popup of its own, so nothing is left to close.
     */
    fun hidePopup() {
    }

    fun setCapsuleView(capsuleView: CapsuleView, params: ViewGroup.LayoutParams?) {
        this.capsuleView = capsuleView
        if (params != null) {
            capsuleView.layoutParams = params
        }
        alignCapsule()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        alignCapsule()
    }

    private fun alignCapsule() {
        val capsule = capsuleView ?: return
        val params = capsule.layoutParams as? MarginLayoutParams ?: return
        if (!adaptToCapsule) {
            return
        }
        capsule.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        params.topMargin = paddingTop + (rowHeight - capsule.measuredHeight) / 2
        capsule.layoutParams = params
        (titleView.layoutParams as LayoutParams).apply {
            leftMargin = maxOf(rowHeight * 2, capsule.measuredWidth)
            rightMargin = leftMargin
        }
        titleView.requestLayout()
    }

    private fun show(view: View, visible: Boolean, animate: Boolean) {
        view.animate().cancel()
        if (!animate) {
            view.alpha = 1f
            view.visibility = if (visible) View.VISIBLE else View.GONE
        } else if (visible) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).start()
        } else {
            view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }.start()
        }
    }

    private fun goHome() {
        val container = (context as FinAppHomeActivity).finAppletContainer
        val url = JSONObject().put("url", container.appConfig.rootPath).toString()
        container.dispatchEvent("reLaunch", url, true, null)
    }
}
