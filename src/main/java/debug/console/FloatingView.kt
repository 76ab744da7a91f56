package debug.console

import android.app.Activity
import android.content.Context
import android.view.View
import app.display.getStatusBarHeightInPixel

/**
 * The debug console's floating button (branoRia), one per applet: the page on screen holds it
 * over its content, below its navigation bar.
 */
class FloatingView(context: Context) {

    private val buttonView = BranoRiaButtonView(context)

    fun getView(): View = buttonView

    /**
     * The console steps aside while an HTML web view covers the page.
     */
    fun onHtmlWebViewShown() {
        buttonView.visibility = View.GONE
    }

    fun onHtmlWebViewHidden() {
        buttonView.visibility = View.VISIBLE
    }

    /**
     * Without a navigation bar the view reaches the top of the window, so the button keeps clear
     * of the status bar.
     */
    fun setNavigationStyle(style: String) {
        val top = if (style == "default") 0 else buttonView.context.getStatusBarHeightInPixel()
        buttonView.setPosition(top, buttonView.lastY, true)
    }

    /** The console shows these log lines. */
    fun showLogs(lines: List<String>) {
        buttonView.logs = lines
    }

    fun onOrientationChanged(orientation: Int) {
        buttonView.updateButtonPosition()
    }

    companion object {
        fun isEnabled(activity: Activity): Boolean = CanvasPaint.isBranoRiaEnabled(activity)
    }
}
