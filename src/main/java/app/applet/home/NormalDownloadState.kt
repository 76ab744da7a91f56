/*
 * Loads and opens an applet by fetching its data over the network. On creation it checks
 * connectivity, then gives ParallelGetter three tasks: fetch applet metadata, resolve framework
 * info for a FinApplet, and download the package. When the metadata fetch succeeds, the code
 * copies its fields into the shared finAppInfo, opens the applet quietly, and fetches or clears
 * domain certificates and privacy settings. The listener's onReady then records the framework
 * version and the package path, sets up the release applet, opens it and saves it. Metadata and
 * framework errors show a notice, while download and applet errors show a failure.
 */
package app.applet.home

import app.display.StringUtils
import app.applet.event.AppletEventCallback
import app.ids.StringIds
import app.launch.ParallelGetter
import app.launch.TaskResult
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

/**
 * 普通下载执行器
 */
internal class NormalDownloadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletHomeController(activity, appInfo, finAppletEventCallback) {

    companion object {}

    /**
     * This is a getter alias, so every write through it changes the same finAppInfo object, not a
     * copy.
     */
    private val currentAppletInfo get() = finAppInfo

    private val context get() = activity

    override fun onCreate() {
        // The base setup runs first, then the fetch starts, so each call to onCreate starts one
        // fetch-and-download run.
        super.onCreate()
        
        // 启动下载
        fetchAndDownloadApplet()
    }

    private fun fetchAndDownloadApplet() {
        // When there is no network, the code shows a notice with the configured applet text
        // inserted into the message and returns before any task starts.
        if (!NetworkUtils.isNetworkConnected(context)) {
            val title = context.getString(StringIds.networkNotConnectedTitle)
            val msg = context.getString(StringIds.networkNotConnectedMessage)
            
            showNotice(
                title,
                StringUtils.replaceApplet(msg, finAppConfig.appletText)
            )
            return
        }

        // A null appId or appType is passed on to the fetch as an empty string.
        val appId = currentAppletInfo.appId ?: ""
        val appType = currentAppletInfo.appType ?: ""
        val sequence = currentAppletInfo.sequence
        val finStoreConfigs = currentAppletInfo.finStoreConfig
        val grayAppletVersionConfigs = currentAppletInfo.grayAppletVersionConfigs

        // 并行获取小程序信息、基础库并下载小程序包
        ParallelGetter()
            .setGetAppletInfoTask(object : ParallelGetter.Task<Unit, FinApplet, ApiError>() {
                // The start event is reported before the synchronous fetch, so it fires even when
                // the fetch fails.
                override fun load(params: Unit): TaskResult<FinApplet, ApiError> {
                    finAppletEventCallback.onAppletEvent("get_applet_info_start", true)
                    return finAppInfoManager.fetchAppletSync(appId, appType, sequence, null, grayAppletVersionConfigs)
                }

                override fun onSuccess(result: FinApplet) {
                    FinAppTrace.d("NormalDownloadState", "setPreGetAppletInfoTask onSuccess ")
                    finAppletEventCallback.onAppletEvent("get_applet_info_done", true)
                    
                    // If the returned id is empty, the requested appId is kept through
                    // orDefaultText.
                    currentAppletInfo.appId = StringUtils.orDefaultText(result.id, appId)
                    currentAppletInfo.codeId = result.codeId
                    currentAppletInfo.userId = result.developer
                    currentAppletInfo.developerStatus = result.developerStatus
                    currentAppletInfo.appAvatar = result.icon
                    currentAppletInfo.appDescription = result.description
                    currentAppletInfo.appTitle = result.name
                    currentAppletInfo.appThumbnail = result.thumbnail
                    currentAppletInfo.appVersion = result.version
                    currentAppletInfo.appVersionDescription = result.versionDescription
                    currentAppletInfo.sequence = result.sequence
                    currentAppletInfo.isDalnoDex = result.inGrayRelease
                    currentAppletInfo.groupId = result.groupId
                    currentAppletInfo.groupName = result.groupName
                    currentAppletInfo.info = result.info
                    // This value is temporary: the framework task's onSuccess and onReady both
                    // overwrite frameworkVersion with the resolved framework's version.
                    currentAppletInfo.frameworkVersion = result.frameworkVersion
                    currentAppletInfo.createdBy = result.createdBy
                    currentAppletInfo.createdTime = result.createdTime
                    currentAppletInfo.md5 = result.fileMd5
                    currentAppletInfo.packages = result.packages
                    currentAppletInfo.wechatLoginInfo = result.wechatLoginInfo
                    currentAppletInfo.appTag = result.appTag
                    currentAppletInfo.privacySettingType = result.privacySettingType
                    currentAppletInfo.appRuntimeDomain = result.appRuntimeDomain
                    
                    // 打开小程序的其他处理
                    openAppletQuietly(currentAppletInfo)
                    
                    // 处理证书下载
                    val groupId = result.groupId
                    // When isNeedCrt is set, the group's domain certificates are fetched;
                    // otherwise any stored for that group are cleared.
                    if (result.isNeedCrt) {
                        fetchDomainCrts(groupId)
                    } else {
                        clearDomainCrts(groupId)
                    }
                    // A privacySettingType of 0 skips the privacy fetch. Any other value fetches
                    // settings under the appId that was just updated.
                    if (result.privacySettingType != 0) {
                        fetchPrivacySetting(currentAppletInfo.appId)
                    }
                }

                // A metadata failure here shows only a notice, while the listener's onAppletError
                // shows a failure.
                override fun onError(error: ApiError) {
                    showNotice(
                        error.getErrorTitle(context),
                        error.getErrorMsg(context)
                    )
                }
            })
            .setGetFrameworkTask(object : ParallelGetter.Task<FinApplet, FrameworkInfo, ApiError>() {
                override fun load(params: FinApplet): TaskResult<FrameworkInfo, ApiError> {
                    // The second argument, true, is passed through to getFrameworkInfo unchanged.
                    return frameworkManagerSync.getFrameworkInfo(params, true)
                }

                override fun onSuccess(result: FrameworkInfo) {
                    // The version is recorded as soon as the framework resolves, before onReady
                    // writes it again.
                    currentAppletInfo.frameworkVersion = result.version
                }

                override fun onError(error: ApiError) {
                    showNotice(
                        error.getErrorTitle(context),
                        error.getErrorMsg(context)
                    )
                }
            })
            .setDownloadAppletTask(object : ParallelGetter.DownloadTask() {
                // The start event is sent before the blocking download, which returns either the
                // package file or an ApiError.
                override fun downloadApplet(params: FinApplet): TaskResult<File, ApiError> {
                    finAppletEventCallback.onAppletEvent("download_applet_start", true)
                    return appletRepository.downloadAppletBlocking(params)
                }

                override fun onSuccess(result: ParallelGetter.AppletStats) {
                    val downloadResult = result.file
                    // packageSize is the file length in bytes, or null when the stats carry no
                    // file.
                    finAppletEventCallback.onAppletEvent("download_applet_done", true, mapOf("packageSize" to downloadResult?.length()))
                }

                override fun onError(error: ApiError) {
                    // This only logs the error; the user-visible failure comes from onDownloaded
                    // when success is false.
                    FinAppTrace.d("NormalDownloadState", "ParallelGetter.DownloadAppletTask onFailure $error")
                }

                override fun onDownloaded(params: FinApplet, success: Boolean, error: ApiError?) {
                    if (!success) {
                        // When there is no error object, the failure is shown with an empty title
                        // and message.
                        val title = error?.getErrorTitle(context) ?: ""
                        val msg = error?.getErrorMsg(context) ?: ""
                        showFailure(title, msg)
                    }
                }
            }).start(object : ParallelGetter.Listener {
                
                override fun onReady(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: ParallelGetter.AppletStats) {
                    // The version is set on both the info and the applet so that saveApplet stores
                    // the resolved framework version.
                    currentAppletInfo.frameworkVersion = frameworkInfo.version
                    applet.frameworkVersion = frameworkInfo.version
                    
                    val resultFile = stats.file
                    // The paths are updated only when a file was produced; otherwise applet.path
                    // keeps its earlier value.
                    if (resultFile != null) {
                        applet.path = resultFile.absolutePath
                        currentAppletInfo.appPath = applet.path
                    }

                    // The release applet is set up before either open call below.
                    setupReleaseApplet(applet)
                    
                    // A subpackaged applet opens through openAppletDefault. Otherwise the code
                    // opens it quietly again and then calls openApplet.
                    if (stats.isSubPackaged) {
                        openAppletDefault(currentAppletInfo)
                    } else {
                        openAppletQuietly(currentAppletInfo)
                        openApplet(currentAppletInfo)
                    }
                    
                    // The applet is saved after it is opened, so it now carries the updated
                    // frameworkVersion and path.
                    saveApplet(applet)
                }

                override fun onAppletError(apiError: ApiError) {
                    FinAppTrace.d("NormalDownloadState", "onGetAppletException $apiError")
                    // An applet error shows the failure screen, not just a notice.
                    showFailure(apiError.getErrorTitle(context), apiError.getErrorMsg(context))
                }

                override fun onFrameworkError(apiError: ApiError) {
                    FinAppTrace.d("NormalDownloadState", "onGetFrameworkException $apiError")
                    // A framework error is reported only as a notice.
                    showNotice(apiError.getErrorTitle(context), apiError.getErrorMsg(context))
                }
            })
    }
}
