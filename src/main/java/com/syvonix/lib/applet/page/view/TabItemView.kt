package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.display.dip
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.TabItemInfo

/**
 * One tab of the tab bar: its icon (from the applet's files) over its text, and a red badge at
 * the icon's top right, with text or as a bare dot.
 */
class TabItemView(
    context: Context,
    private val item: TabItemInfo,
    private val appConfig: AppConfig,
    private val showIcon: Boolean
) : FrameLayout(context) {

    private val iconView = ImageView(context)

    private val textView = TextView(context)

    private val badgeView = TextView(context)

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        column.addView(iconView, LinearLayout.LayoutParams(dip(24), dip(24)))
        textView.textSize = if (showIcon) 10f else 14f
        textView.text = item.text
        column.addView(textView)
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        badgeView.background = GradientDrawable().apply {
            setColor(Color.RED)
            cornerRadius = dip(9).toFloat()
        }
        badgeView.setTextColor(Color.WHITE)
        badgeView.textSize = 10f
        badgeView.gravity = Gravity.CENTER
        badgeView.visibility = View.GONE
        addView(badgeView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL).apply {
            leftMargin = dip(24)
            topMargin = dip(2)
        })
    }

    fun getPagePath(): String? = item.pagePath

    fun setItem(text: String?, iconPath: String?, selectedIconPath: String?) {
        if (text != null) {
            item.text = text
            textView.text = text
        }
        if (!iconPath.isNullOrEmpty()) item.iconPath = iconPath
        if (!selectedIconPath.isNullOrEmpty()) item.selectedIconPath = selectedIconPath
    }

    /**
     * Null hides the badge, an empty text shows the dot.
     */
    fun setBadge(text: String?) {
        badgeView.text = text
        val size = if (text.isNullOrEmpty()) dip(8) else dip(18)
        badgeView.minWidth = size
        badgeView.height = size
        badgeView.setPadding(if (text.isNullOrEmpty()) 0 else dip(5), 0, if (text.isNullOrEmpty()) 0 else dip(5), 0)
        badgeView.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun show(selected: Boolean, color: Int) {
        textView.setTextColor(color)
        val path = if (selected) item.selectedIconPath else item.iconPath
        if (showIcon && !path.isNullOrEmpty()) {
            iconView.setImageBitmap(BitmapFactory.decodeFile(appConfig.getLocalFile(context, path).path))
        }
    }
}
