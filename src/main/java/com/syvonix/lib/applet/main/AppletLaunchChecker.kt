package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Decides how FinAppAIDLRouter treats a launch of an applet whose process is still running.
 */
object AppletLaunchChecker {

    /**
     * True when a running process of the same applet may be brought back for this launch
     * instead of being closed and started again. Release applets are matched by the router
     * itself; besides them only development versions are reused.
     */
    fun canReuseProcess(appInfo: FinAppInfo): Boolean {
        return appInfo.appType == "development"
    }
}
