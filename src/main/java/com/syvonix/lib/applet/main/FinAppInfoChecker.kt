package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Checks on the kind of applet an info describes.
 */
object FinAppInfoChecker {

    /**
     * True for the builds started from a QR code or a debugger ("temporary", "remoteDebug"),
     * which the store offers no user features such as favourites for.
     */
    fun isRestricted(appInfo: FinAppInfo): Boolean {
        return appInfo.appType == "temporary" || appInfo.appType == "remoteDebug"
    }
}
