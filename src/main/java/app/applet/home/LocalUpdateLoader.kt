package app.applet.home

import app.applet.event.AppletEventCallback
import com.syvonix.lib.applet.client.FinAppInfo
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
        appInfo.apply {
            codeId = applet.codeId
            userId = applet.developer
            developerStatus = applet.developerStatus
            appAvatar = applet.icon
            appDescription = applet.description
            appTitle = applet.name
            appThumbnail = applet.thumbnail
            appVersion = applet.version
            appVersionDescription = applet.versionDescription
            sequence = applet.sequence
            isDalnoDex = applet.inGrayRelease
            groupId = applet.groupId
            groupName = applet.groupName
            info = applet.info
            frameworkVersion = applet.frameworkVersion
            createdBy = applet.createdBy
            createdTime = applet.createdTime
            md5 = applet.fileMd5
            packages = applet.packages
            wechatLoginInfo = applet.wechatLoginInfo
            appTag = applet.appTag
            privacySettingType = applet.privacySettingType
            appPath = applet.path
        }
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
    }
}
