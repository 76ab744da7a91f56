/*
 * Wraps a TextAreaConfirmBar in a host layout and pins it to the bottom of that layout. The bar is
 * exposed through AppletViewHost: setLevel shows the host layout and lifts the bar by the given
 * bottom margin, and resetState hides it again. The nested callback sends a confirm tap to
 * pageCore.pauseTextEditor and reports the tab bar height, which the bar subtracts from its
 * margin.
 */
package app.input

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.display.dip
import app.page.PageCore

class ConfirmBarHolder(pageCore: PageCore, private val textAreaConfirmBarLayout: FrameLayout) :
    AppletViewHost {
    private val context by lazy { textAreaConfirmBarLayout.context }
    private val textAreaConfirmBar by lazy { TextAreaConfirmBar(context) }

    init {
        textAreaConfirmBar.callback = ConfirmBarCallback(pageCore)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = (Gravity.BOTTOM)
        textAreaConfirmBarLayout.addView(textAreaConfirmBar, params)
    }

    /**
     * Reports the bar's measured height only while the host layout is visible, and zero when it is
     * hidden.
     */
    override fun getLevel(): Int = if (textAreaConfirmBarLayout.visibility == View.VISIBLE) textAreaConfirmBar.height else 0

    override fun getCount(): Int {
        // While the layout is hidden, or the bar has not been measured yet, this falls back to 49
        // dip.
        return getLevel().takeIf { it > 0 } ?: context.dip(49)
    }

    override fun setLevel(level: Int) {
        textAreaConfirmBarLayout.visibility = View.VISIBLE
        textAreaConfirmBar.updateBottomMargin(level)
    }

    override fun resetState() {
        textAreaConfirmBarLayout.visibility = View.GONE
        textAreaConfirmBar.reset()
    }

    override fun getNavigator() = textAreaConfirmBar

    class ConfirmBarCallback(private val pageCore: PageCore) : TextAreaConfirmBar.Callback {
        override fun onConfirm() {
            pageCore.pauseTextEditor()
        }

        override fun getTabBarHeight(): Int {
            val page = pageCore.page
            val realTabBarHeight = page.getRealTabBarHeight()
            // A tab bar at the top does not take space at the bottom, so only a bottom tab bar
            // with a positive height is reported.
            return if (realTabBarHeight > 0 && !page.appConfig.isTopTabBar) {
                realTabBarHeight
            } else {
                0
            }
        }
    }
}
