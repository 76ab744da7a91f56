package com.syvonix.lib.applet.page.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.display.dip
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's native tab bar, from the tabBar of its app config: one item per tab, its colours
 * and its border line (above the items, below them for a top tab bar). A tap goes to the
 * listener; the page then selects the tab.
 */
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    interface OnTabSelectedListener {
        fun onTabSelected(index: Int, item: TabItemInfo)
    }

    private val border = View(context)

    private val tabs = mutableListOf<TabItemView>()

    private var listener: OnTabSelectedListener? = null

    private var current = -1

    private var color = 0

    private var selectedColor = 0

    init {
        orientation = VERTICAL
        val row = LinearLayout(context)
        appConfig.getTabItemList().forEachIndexed { index, item ->
            val tab = TabItemView(context, item, appConfig, !appConfig.isTopTabBar)
            tab.setOnClickListener { listener?.onTabSelected(index, item) }
            tabs.add(tab)
            row.addView(tab, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        addView(border, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        addView(row, if (appConfig.isTopTabBar) 0 else 1, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(50)))
        val style = appConfig.tabBar
        setStyle(
            style?.get("color")?.asString ?: "#7A7E83",
            style?.get("selectedColor")?.asString ?: "#3CC51F",
            style?.get("backgroundColor")?.asString ?: "#FFFFFF",
            style?.get("borderStyle")?.asString ?: "black"
        )
    }

    fun setTabBarListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    fun getCurrentTabItemView(): TabItemView? = tabs.getOrNull(current)

    /**
     * The tab at index, or with an index out of range the tab of path.
     */
    fun selectTab(path: String?, index: Int) {
        val page = appConfig.getPath(path, true)
        current = if (index in tabs.indices) index
        else tabs.indexOfFirst { appConfig.getPath(it.getPagePath(), true) == page }
        refresh()
    }

    /**
     * A null text removes the badge.
     */
    fun setBadge(index: Int, text: String?) {
        tabs.getOrNull(index)?.setBadge(text)
    }

    /**
     * The red dot without text.
     */
    fun setBadgeVisible(index: Int, visible: Boolean) {
        tabs.getOrNull(index)?.setBadge(if (visible) "" else null)
    }

    /**
     * A null text or an empty icon path keeps what the tab had.
     */
    fun setItem(index: Int, text: String?, iconPath: String?, selectedIconPath: String?) {
        tabs.getOrNull(index)?.setItem(text, iconPath, selectedIconPath)
        refresh()
    }

    /**
     * Empty values keep the current style. The border style is "black", "white" or a colour.
     */
    fun setStyle(color: String?, selectedColor: String?, backgroundColor: String?, borderStyle: String?) {
        if (!color.isNullOrEmpty()) this.color = ColorUtil.parseColor(color)
        if (!selectedColor.isNullOrEmpty()) this.selectedColor = ColorUtil.parseColor(selectedColor)
        if (!backgroundColor.isNullOrEmpty()) setBackgroundColor(ColorUtil.parseRGB(backgroundColor))
        when {
            borderStyle == "black" -> border.setBackgroundColor(0x33000000)
            borderStyle == "white" -> border.setBackgroundColor(0x33FFFFFF)
            !borderStyle.isNullOrEmpty() -> border.setBackgroundColor(ColorUtil.parseColor(borderStyle))
        }
        refresh()
    }

    private fun refresh() {
        tabs.forEachIndexed { i, tab -> tab.show(i == current, if (i == current) selectedColor else color) }
    }
}
