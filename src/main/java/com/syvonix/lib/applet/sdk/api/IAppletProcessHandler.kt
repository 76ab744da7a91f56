package com.syvonix.lib.applet.sdk.api

import android.app.Activity

/**
 * Host handlers called inside the applet process.
 */
interface IAppletProcessHandler {

    /**
     * Returns true when the host handled the tap; the applet's own menu is then not shown.
     */
    fun onNavigationBarMoreButtonClicked(activity: Activity, appId: String): Boolean
}
