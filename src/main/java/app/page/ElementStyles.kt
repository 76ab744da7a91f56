package app.page

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * The window's keyboard handling around a page's HTML overlay: a web page in the overlay lets the
 * window resize for its own inputs, while the applet page places its native inputs itself (see
 * TextEditor), so the window then stays as it is.
 */
object ElementStyles {

    @JvmStatic
    fun onHtmlWebViewOpen(activity: Activity) = onHtmlWebViewShown(activity)

    @JvmStatic
    fun onHtmlWebViewShown(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    @JvmStatic
    fun onHtmlWebViewHidden(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    /**
     * Opens the system keyboard for the view that has the focus, if any.
     */
    @JvmStatic
    fun showSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
