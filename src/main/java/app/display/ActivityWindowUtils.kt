package app.display

import android.app.Activity
import android.view.View

/**
 * Status bar styles of an applet activity, on top of the Window helpers.
 */
object ActivityWindowUtils {

    /**
     * The portrait style: the page draws under a transparent status bar whose icons suit color,
     * or else colorFromHex (see [setStatusBarTransparent]).
     */
    @JvmStatic
    fun setStatusBarStyle(activity: Activity, color: Int?, colorFromHex: Int?) {
        activity.window.setStatusBarTransparent(color, colorFromHex)
    }

    /**
     * The landscape or full-screen style (see [setFullScreenBySystemUiFlags]); immersive also
     * hides the navigation bar.
     */
    @JvmStatic
    fun setFullScreenStatusBarStyle(activity: Activity, color: Int?, colorFromHex: Int?, immersive: Boolean) {
        activity.window.setFullScreenBySystemUiFlags(color, colorFromHex, immersive)
    }

    /**
     * True while the window hides the navigation bar.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isImmersiveMode(activity: Activity): Boolean {
        return activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
    }

    /**
     * Hides the status and navigation bars again, for example after the keyboard showed them.
     */
    @JvmStatic
    fun applyImmersiveMode(activity: Activity) {
        activity.window.setFullScreenBySystemUiFlags(imersive = true)
    }
}

/**
 * The applet window draws under a transparent status bar; the content is padded by the insets.
 */
fun Activity.setupWindow() {
    window.setStatusBarTransparent(null, null)
}
