/*
 * Window extensions that switch the decor view to a full-screen layout through system UI flags.
 * They also decide from a supplied color whether the status bar gets the light-status-bar flag.
 * Both clear the translucent bar flags and overwrite systemUiVisibility as a whole, so flags set
 * elsewhere are dropped.
 */
package app.display

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * 设置 Window 为全屏, 全面屏幕自适应
 *
 */
@JvmOverloads
fun Window.setFullScreenBySystemUiFlags(
        color: Int? = null,
        colorFromHex: Int? = null,
        imersive: Boolean = false
) {
    val decorView = decorView
    var uiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN

    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    if (imersive) {
        uiVisibility = uiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Given color, the flag is set when ColorUtil judges the color not light; given
        // colorFromHex, when it is light; given neither, the current flag is kept.
        val hasTranslucentStatusBar = color?.run { !ColorUtil.isLightColor(this) }
                ?: colorFromHex?.run { ColorUtil.isLightColor(this) }
        ?: ((decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        if (hasTranslucentStatusBar) {
            uiVisibility = uiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    decorView.systemUiVisibility = uiVisibility
}

/**
 * 适配方式为 全屏，状态栏为浮空状态
 *
 */
fun Window.setStatusBarTransparent(color: Int?, colorFromHex: Int?) {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val decorView = decorView
    val sdkInt = Build.VERSION.SDK_INT
    // Required for the statusBarColor assignments below to take effect.
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // Same color rule as above, except that with neither color given the light-status-bar flag is
    // not requested.
    val hasTranslucentStatusBar = color?.run { !ColorUtil.isLightColor(this) }
            ?: colorFromHex?.run { ColorUtil.isLightColor(this) }
    ?: false
    if (hasTranslucentStatusBar) {
        if (sdkInt >= Build.VERSION_CODES.M) {
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            val transparentStatusBar = Color.parseColor("#4d000000")
            statusBarColor = transparentStatusBar
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
