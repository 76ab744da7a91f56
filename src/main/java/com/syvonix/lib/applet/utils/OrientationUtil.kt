/*
 * Applies the applet's configured screen orientation to an activity, preferring the loaded app
 * config and otherwise the client-wide config; a null setting leaves it unchanged.
 */
package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppContextHolder

object OrientationUtil {

    @SuppressLint("WrongConstant")
    fun configOrientation(activity: Activity) {
        val orientation = AppContextHolder.let {
            if (it.hasAppConfig()) {
                it.getAppConfig().uiConfig.commonUISupportOrientation
            } else {
                FinAppClient.finAppConfig?.uiConfig?.commonUISupportOrientation
            }
        } ?: return

        // -3 means no orientation is configured
        if (orientation != -3) {
            // Any other value is passed through without range checking.
            activity.requestedOrientation = orientation
        }
    }

}
