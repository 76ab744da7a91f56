package app.applet.home

import app.applet.event.AppletEventCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.takeAppletRecord
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Starts an applet from its cached record, whose framework is already stored: the record fills
 * appInfo and the applet opens with no info request and no download.
 */
internal class LocalUpdateLoader(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val applet: FinApplet,
    finAppletEventCallback: AppletEventCallback
) : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    override fun onCreate() {
        super.onCreate()
        appInfo.takeAppletRecord(applet)
        setupReleaseApplet(applet)
        if (appInfo.packages.isNullOrEmpty()) {
            openAppletQuietly(appInfo)
            openApplet(appInfo)
        } else {
            openAppletDefault(appInfo)
        }
        if (applet.isNeedCrt) {
            fetchDomainCrts(applet.groupId)
        } else {
            clearDomainCrts(applet.groupId)
        }
        if (applet.privacySettingType != 0) {
            fetchPrivacySetting(appInfo.appId)
        }
    }
}
