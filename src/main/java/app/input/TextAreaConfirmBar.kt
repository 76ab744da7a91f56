/*
 * A bar with a single confirm button, inflated into a FrameLayout. A tap calls the callback's
 * onConfirm and then hides the keyboard. updateBottomMargin picks a dark or light background from
 * the app's UI config and the theme, and places the bar with a bottom margin reduced by the tab
 * bar height. The callback is cleared when the bar is detached.
 */
package app.input

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.main.AppContextHolder
import app.ids.DrawableIds
import app.ids.LayoutIds
import app.ids.ViewIds
import app.util.KeyboardUtils
import app.util.ThemeUtils

class TextAreaConfirmBar : FrameLayout {

    interface Callback {
        fun onConfirm()

        fun getTabBarHeight(): Int
    }

    var callback: Callback? = null

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        LayoutInflater.from(context).inflate(LayoutIds.textAreaConfirmBar, this)
        findViewById<TextView>(ViewIds.confirmButton)!!.setOnClickListener {
            callback?.onConfirm()
            KeyboardUtils.hideKeyboard(context)
        }
    }

    fun updateBottomMargin(bottomMargin: Int) {

        val appConfig = AppContextHolder.getAppConfig().uiConfig
        val themeMode = ThemeUtils.getThemeMode(context)
        val isDark = themeMode == "dark"

        // The dark background is used only when auto-adapt is on and the theme mode is dark. A
        // missing UI config means the light background.
        if (appConfig != null && appConfig.isAutoAdaptDarkMode && isDark) {
            findViewById<FrameLayout>(ViewIds.confirmBarContainer)!!.setBackgroundResource(DrawableIds.confirmBarBackgroundDark)
        }else{
            findViewById<FrameLayout>(ViewIds.confirmBarContainer)!!.setBackgroundResource(DrawableIds.confirmBarBackgroundLight)
        }

        val tabBarHeight = callback?.getTabBarHeight() ?: 0


        // This relies on the bar sitting in a FrameLayout, as ConfirmBarHolder adds it. For
        // example, a level of 800 with a 100 px tab bar gives a margin of 700.
        val layoutParams = layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = bottomMargin - tabBarHeight
        this.requestLayout()
    }

    fun reset() {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.callback = null
    }

}
