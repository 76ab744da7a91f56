/*
 * Starts an applet from the FinAppInfo handed in at construction, without first fetching its
 * details. After the base onCreate, it checks the network and copies finAppInfo into a new
 * FinApplet record. It then asks frameworkManager for a framework. On the UI thread it either
 * downloads the package through appletRepository or, when packages is already set, opens the
 * applet directly. In both cases the record is saved. finAppInfo and the FinApplet are kept in
 * step on framework version and path, because the open calls read finAppInfo while saveApplet
 * stores the FinApplet.
 */
package app.applet.home

import app.display.replaceApplet
import app.applet.event.AppletEventCallback
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import java.io.File

internal class LocalAppletLoader(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) :
    AppletHomeController(activity, appInfo, finAppletEventCallback) {

    companion object {}

    override fun onCreate() {
        // The base onCreate runs before the launch, so anything it prepares is in place before
        // launchCachedApplet uses it.
        super.onCreate()
        launchCachedApplet()
    }

    private fun launchCachedApplet() {
        // When NetworkUtils.isNetworkConnected(activity) is false, only a warning dialog is shown
        // and no framework or package is loaded.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val errorTitle = activity.getString(StringIds.network_is_not_connected)
            val errorMsg = activity.getString(StringIds.connect_network_then_start_applet)
            showNotice(errorTitle, errorMsg.replaceApplet(finAppConfig.appletText))
            return
        }

        // The record is a field-by-field copy of finAppInfo, and its path stays unset until a
        // download succeeds.
        val applet = FinApplet()
        applet.apply {
            id = finAppInfo.appId
            codeId = finAppInfo.codeId
            name = finAppInfo.appTitle
            appletType = finAppInfo.appType
            developer = finAppInfo.userId
            developerStatus = finAppInfo.developerStatus
            icon = finAppInfo.appAvatar
            description = finAppInfo.appDescription
            thumbnail = finAppInfo.appThumbnail
            version = finAppInfo.appVersion
            versionDescription = finAppInfo.appVersionDescription
            sequence = finAppInfo.sequence
            // The gray-release flag is taken from isDalnoDex as it stands.
            inGrayRelease = finAppInfo.isDalnoDex
            groupId = finAppInfo.groupId
            groupName = finAppInfo.groupName
            info = finAppInfo.info
            frameworkVersion = finAppInfo.frameworkVersion
            url = finAppInfo.url
            createdBy = finAppInfo.createdBy
            createdTime = finAppInfo.createdTime
            fileMd5 = finAppInfo.md5
            packages = finAppInfo.packages
            wechatLoginInfo = finAppInfo.wechatLoginInfo
            appTag = finAppInfo.appTag
            privacySettingType = finAppInfo.privacySettingType
            appRuntimeDomain = finAppInfo.appRuntimeDomain
        }

        applet.id

        frameworkManager.fetchFramework(applet, true, { versionInfo ->
            // The framework check answers on a worker thread; what follows touches views.
            activity.runOnUiThread {
            // Both objects get the version that was actually resolved, so the saved record matches
            // the one being opened.
            finAppInfo.frameworkVersion = versionInfo.version
            applet.frameworkVersion = versionInfo.version
            // A null or empty packages value leads to a download, and any other value skips it.
            if (finAppInfo.packages.isNullOrEmpty()) {
                finAppletEventCallback.onAppletEvent("download_applet_start", true)
                appletRepository.downloadApplet(applet, object : FinCallback<File> {
                    override fun onSuccess(file: File) {
                        // The packageSize value is file.length() in bytes, for example 2048 for a
                        // 2 KB package.
                        finAppletEventCallback.onAppletEvent("download_applet_done", true,
                            mapOf("packageSize" to file.length()))
                        // The path goes into finAppInfo before the open calls, because they take
                        // finAppInfo and not the FinApplet.
                        applet.path = file.absolutePath
                        finAppInfo.appPath = applet.path
                        openAppletQuietly(finAppInfo)
                        openApplet(finAppInfo)
                        // The record is saved only after a download succeeded and its path was
                        // set.
                        saveApplet(applet)
                    }

                    override fun onError(errorCode: Int, error: String) {
                        // The same error string serves as both title and message.
                        showFailure(error, error)
                    }

                    override fun onProgress(progress: Int, error: String) {
                        // progress updates are ignored
                    }

                })
            } else {
                // This branch sets no path and calls openAppletDefault instead of openApplet.
                openAppletQuietly(finAppInfo)
                openAppletDefault(finAppInfo)
                saveApplet(applet)
            }
        }
        }, { errorMsg ->
            activity.runOnUiThread {
            // The failure is also moved to the UI thread before showFailure.
            showFailure(errorMsg, errorMsg)
            }
        })
    }
}
