/*
 * Extension helpers on Context convert dp to pixels, show toasts on the UI thread, classify the
 * device by UI mode and screen size, and read system bar heights, real display size and declared
 * permissions. All device-type checks share one UI-mode value that is cached at file level on
 * first use. When the context is a FinAppHomeActivity, the app id and orientation are read from
 * that activity's own state instead of from resources.
 */
@file:JvmName("ContextUtilsKt")

package app.display

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Truncates toward zero, so 10 dp at density 2.625 gives 26 px.
 */
fun Context.dp2pixels(dp: Number): Int {
    return (dp.toFloat() * density).toInt()
}

/**
 * Only a FinAppHomeActivity context yields an id. Any other context throws
 * IllegalArgumentException, and a null appId throws from the !! assertion.
 */
fun Context.currentAppId(): String {
    return when (this) {
        is FinAppHomeActivity -> appContext.appId!!
        else -> throw IllegalArgumentException("")
    }
}

/**
 * Contexts that are not an Activity are ignored and no transition is applied.
 */
fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

fun Context.toastOnUiThread(message: CharSequence) {
    UiThreadUtils.runOnUiThread(this) {
        showToastMessage(message)
    }
}

private var cachedUiModeType: Int? = null

fun uiModeType(context: Context): Int {
    // Queried from UiModeManager once per process. Later calls reuse it even when a different
    // context is passed.
    if (cachedUiModeType == null) {
        cachedUiModeType = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
    }
    return cachedUiModeType!!
}

private fun isCarMode(uiModeType: Int): Boolean = uiModeType == Configuration.UI_MODE_TYPE_CAR

private fun isTelevisionMode(uiModeType: Int): Boolean = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION

private fun Context.isLargeScreen(uiModeType: Int): Boolean {
    // Counts as large only in normal UI mode with a screen size bucket of large or above, so car
    // and TV devices are never tablets.
    return uiModeType == Configuration.UI_MODE_TYPE_NORMAL &&
            resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

/**
 * Returns 0 when the platform dimen is absent. The result does not tell whether a navigation bar
 * is actually shown.
 */
fun Context.getNavigationBarHeightInPixel(): Int {
    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    if (id > 0) {
        return resources.getDimensionPixelSize(id)
    }
    return 0
}

@get:JvmName("screenOrientation")
val Context.screenOrientation: Int
    get() {
        return when (this) {
            is FinAppHomeActivity -> finAppletContainer.getOrientation()
            else -> {
                // Falls back to portrait when resources or configuration are null.
                return resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
            }
        }
    }

val Context.isCar: Boolean
    get() = uiModeType(this).let { isCarMode(it) }

val Context.isPhone: Boolean
    get() = uiModeType(this).let { !isCarMode(it) && !isTelevisionMode(it) && !isLargeScreen(it) }

val Context.isTablet: Boolean
    get() = uiModeType(this).let { isLargeScreen(it) }

val Context.isTelevision: Boolean
    get() = uiModeType(this).let { isTelevisionMode(it) }

fun Context.getStatusBarHeightInPixel(): Int {
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resId > 0) {
        var statusBarHeight = resources.getDimensionPixelSize(resId)
        var result = Resources.getSystem().getDimensionPixelSize(resId)
        // 密度不同时进行修正
        val density = resources.displayMetrics.density
        val systemDensity = Resources.getSystem().displayMetrics.density
        if (density != systemDensity) {
            // Rescales the app's pixel value to the system density and rounds half away from zero.
            // For example, 72 px at density 3.0 with system density 2.75 becomes 66.
            val scaledHeight = statusBarHeight * systemDensity / density
            var roundingOffsetPx = 0.5f
            roundingOffsetPx = if (scaledHeight >= 0) roundingOffsetPx else -roundingOffsetPx
            statusBarHeight = (scaledHeight + roundingOffsetPx).toInt()
        }
        // 防异常
        val MIN_STATUS_BAR_HEIGHT = systemDensity * 20 // px
        // Keeps the rescaled value only if it reaches 20 dp at system density (55 px at 2.75).
        // Otherwise the system resources' own value stays.
        if (statusBarHeight >= MIN_STATUS_BAR_HEIGHT) {
            result = statusBarHeight
        }

        return when {
            // If the value is still under 20 dp, uses 25 dp rounded, which is 69 px at density
            // 2.75.
            result < MIN_STATUS_BAR_HEIGHT -> (systemDensity * 25 + 0.5f).toInt()  // 最低保护值 25dp
            else -> result
        }
    }
    return 0
}

val Context.windowWidth: Int
    get() {
        val outMetrics = DisplayMetrics()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics does not subtract system bars, so this is the full display size, not the
        // app window.
        wm.defaultDisplay.getRealMetrics(outMetrics)
        return outMetrics.widthPixels
    }

val Context.windowHeight: Int
    get() {
        val outMetrics = DisplayMetrics()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(outMetrics)
        return outMetrics.heightPixels
    }

/**
 * 判断该权限据否在AndroidManifest.xml声明
 */
fun Context.isPermissionDeclared(permission: String): Boolean {
    // A null requestedPermissions, meaning the app requests none, gives false.
    val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    return pi.requestedPermissions?.contains(permission) ?: false
}

val Context.density: Float
    get() = resources.displayMetrics.density

fun Context.toastOnUiThread(resId: Int) {
    UiThreadUtils.runOnUiThread(this) {
        showToastRes(resId)
    }
}
