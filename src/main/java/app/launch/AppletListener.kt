/*
 * Declares seven launch callbacks for an applet, each taking its FinAppInfo; AppletLaunchEntry
 * implements them.
 */
package app.launch

import com.syvonix.lib.applet.client.FinAppInfo

interface AppletListener {
    fun onPrepare(appletInfo: FinAppInfo)

    fun onClose(appletInfo: FinAppInfo)

    fun onOpen(appletInfo: FinAppInfo)

    fun onReopen(appletInfo: FinAppInfo)

    fun onStart(appletInfo: FinAppInfo)

    fun onLoad(appletInfo: FinAppInfo)

    fun onReset(appletInfo: FinAppInfo)
}
