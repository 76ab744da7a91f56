package app.orientation

import android.app.Activity
import android.content.pm.ActivityInfo

/** Asks [host] for portrait and tells whether the request took. */
open class BaseOrientation(val host: Activity) {

    open fun lockPortrait() {
        try {
            host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: IllegalStateException) {
            // Refused by the platform; isLocked() reports false.
        }
    }

    /** False when the system skipped or refused the portrait request (e.g. Android 8.0, translucent). */
    fun isLocked() = host.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
