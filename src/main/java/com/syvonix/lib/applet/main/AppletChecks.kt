package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Checks on an applet's info.
 */
object AppletChecks {

    /**
     * A local applet is one of the reserved apiServer "localApplets", whose files the host gives.
     */
    @JvmStatic
    fun isLocalApplet(info: FinAppInfo): Boolean = info.finStoreConfig?.apiServer == "localApplets"
}
