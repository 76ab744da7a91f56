/*
 * Resolves an applet by its code id and then starts it. It checks the network, settles on an app
 * id and fetches the applet through finAppInfoManager. It copies the returned FinApplet into
 * appInfo and opens it quietly. It then asks frameworkManager for a framework, and on the UI
 * thread either downloads the package or opens the applet directly, saving the FinApplet
 * afterwards. Domain certificates and privacy settings are handled beside the framework request,
 * not after it.
 */
package app.applet.home

import app.display.orDefaultText
import app.display.replaceApplet
import app.applet.event.AppletEventCallback
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import java.io.File

internal class RemoteAppletLoader(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) :
    AppletHomeController(activity, appInfo, finAppletEventCallback) {

    companion object {}

    override fun onCreate() {
        super.onCreate()
        fetchAppletInfo()
    }

    /**
     * When NetworkUtils.isNetworkConnected(activity) is false, only a warning dialog is shown and
     * nothing is requested or opened.
     */
    private fun fetchAppletInfo() {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val errorTitle = activity.getString(StringIds.network_is_not_connected)
            val errorMsg = activity.getString(StringIds.connect_network_then_start_applet)
            showNotice(errorTitle, errorMsg.replaceApplet(finAppConfig.appletText))
            return
        }

        // appId is inputAppId passed through orDefaultText with inputCodeId, and it is written
        // back to appInfo before the request.
        val inputAppId = appInfo.appId.orEmpty()
        val inputCodeId = appInfo.codeId.orEmpty()
        var appId = inputAppId.orDefaultText(inputCodeId)
        appInfo.appId = appId
        val appType = appInfo.appType.orEmpty()
        appInfo.finStoreConfig
        // orEmpty keeps a null cryptInfo from reaching the request.
        val cryptInfo = appInfo.cryptInfo.orEmpty()

        finAppletEventCallback.onAppletEvent("get_applet_info_start", true)

        // The lookup is keyed by inputCodeId, not by appId.
        finAppInfoManager.fetchAppletByCode(inputCodeId, appType, cryptInfo, null, {
            finAppletEventCallback.onAppletEvent("get_applet_info_done", true)

            // A blank id in the result is filled with the local appId, and appId then takes the
            // result's id. For example, a returned id of "a9" replaces the local value for every
            // later call.
            if (it.id.isNullOrBlank()) {
                it.id = appId
            }
            appId = it.id

            appInfo.apply {
                this.appId = appId
                // The result's codeId goes through orDefaultText with the caller's code id.
                this.codeId = it.codeId.orDefaultText(inputCodeId)
                this.userId = it.developer
                this.developerStatus = it.developerStatus
                this.appAvatar = it.icon
                this.appDescription = it.description
                this.appTitle = it.name
                this.appThumbnail = it.thumbnail
                this.appVersion = it.version
                this.appVersionDescription = it.versionDescription
                this.sequence = it.sequence
                this.isDalnoDex = it.inGrayRelease
                this.groupId = it.groupId
                this.groupName = it.groupName
                this.info = it.info
                this.frameworkVersion = it.frameworkVersion
                this.createdBy = it.createdBy
                this.createdTime = it.createdTime
                this.md5 = it.fileMd5
                this.packages = it.packages
                this.wechatLoginInfo = it.wechatLoginInfo
                this.appTag = it.appTag
                this.privacySettingType = it.privacySettingType
                this.appRuntimeDomain = it.appRuntimeDomain
            }

            // The code id is mapped to the resolved id only when the caller gave no app id.
            if (inputAppId.isBlank()) {
                updateAppletId(inputCodeId, appId)
            }

            // The applet is opened quietly before the framework check, and again after a download.
            openAppletQuietly(appInfo)

            frameworkManager.fetchFramework(it, true, { versionInfo ->
                // The framework check answers on a worker thread; what follows touches views.
                activity.runOnUiThread {
                appInfo.frameworkVersion = versionInfo.version
                it.frameworkVersion = versionInfo.version
                if (appInfo.packages.isNullOrEmpty()) {
                    finAppletEventCallback.onAppletEvent("download_applet_start", true)
                    appletRepository.downloadApplet(it, object : FinCallback<File> {
                        override fun onSuccess(file: File) {
                            finAppletEventCallback.onAppletEvent("download_applet_done", true,
                                mapOf("packageSize" to file.length()))
                            it.path = file.absolutePath
                            // setupReleaseApplet runs after the path is set and before appPath is
                            // copied.
                            setupReleaseApplet(it)
                            appInfo.appPath = it.path
                            openAppletQuietly(appInfo)
                            openApplet(appInfo)
                            saveApplet(it)
                        }

                        override fun onError(errorCode: Int, error: String) {
                            showFailure(error, error)
                        }

                        override fun onProgress(progress: Int, error: String) {
                            // progress updates are ignored
                        }

                    })
                } else {
                    // With packages present there is no download and no path, and
                    // openAppletQuietly is not repeated here.
                    setupReleaseApplet(it)
                    openAppletDefault(appInfo)
                    saveApplet(it)
                }
            }
            }, { errorMsg ->
                activity.runOnUiThread {
                // A framework error here goes to showNotice, while a download error goes to
                // showFailure.
                showNotice(errorMsg, errorMsg)
                }
            })

            // These steps sit outside the framework callbacks, so they run whether or not the
            // framework request succeeds. isNeedCrt decides between fetching and clearing the
            // certificates for the group.
            if (it.isNeedCrt) {
                fetchDomainCrts(it.groupId)
            } else {
                clearDomainCrts(it.groupId)
            }
            // Any non-zero privacySettingType fetches settings for the resolved appId, and 0 skips
            // the fetch.
            if (it.privacySettingType != 0) {
                fetchPrivacySetting(appId)
            }
        }, { error ->
            showNotice(error.getErrorTitle(activity), error.getErrorMsg(activity))
        })
    }


}
