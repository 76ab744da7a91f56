package app.store2

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import app.bridge.FinAppAIDLRouter
import app.display.orElse
import app.display.toastOnUiThread
import app.framework.FrameworkManager
import app.dalnodex.DalnoDexManager
import app.ids.StringIds
import app.io.md5
import app.report.CommonReporter
import app.report.PrivateReporter
import app.store.AppletDownloader
import app.store.AppletInfoLoader
import app.store3.StoreProvider
import app.util.FileUtil
import app.util.PreferenceDelegate
import app.util.UnZipManager
import app.util.UrlUtils
import applet.store.api.createAppletStoreApi
import applet.store.api.createAppletStoreApiAlt
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.a_2
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.f_2
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import app.util.Callback
import retrofit2.Response
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * AppletStore bound to one storeConfig. Its helpers are lazy, so each is built on first use and
 * then reused for the life of this instance.
 */
internal class FinStoreImpl(
    val application: Application,
    override val finAppConfig: FinAppConfig,
    override val storeConfig: FinStoreConfig
) : AppletStore {

    val privateReporter: PrivateReporter by lazy {
        PrivateReporter(application, finAppConfig, this)
    }

    val commonReporter: CommonReporter by lazy {
        CommonReporter(application, finAppConfig, this)
    }

    val finAppInfoManager: AppletInfoLoader by lazy {
        AppletInfoLoader(application, finAppConfig, storeConfig)
    }

    val finAppDownloader: AppletDownloader by lazy {
        AppletDownloader(application, finAppConfig, storeConfig)
    }

    val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, storeConfig)
    }

    private val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, storeConfig)
    }

    /**
     * Keyed by apiServer, so each server has its own once-a-day window. The default of 0 means
     * "never checked", which lets the first call through.
     */
    var lastIntervalCheckForUpdatesTime: Long by PreferenceDelegate(
        application,
        "${storeConfig.apiServer}_lastIntervalCheckForUpdatesTime",
        0L
    )

    private val deviceId: String by lazy {
        a_2(application).c()
    }

    /**
     * runtime.l() runs before privateReporter.report(). Touching privateReporter here builds it
     * during construction, and it is handed this.
     */
    init {
        runtime.l()
        privateReporter.report()
    }

    val database: StoreProvider
        get() = StoreProvider.getInstance(application, false)

    override val runtime: LicenseConfigManager
        get() = licenseConfigManager

    /**
     * Returns the stored applet only if it can be used as is; otherwise it returns null. Null or
     * blank appId or appType gives null.
     */
    private fun findDownloadedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }

        if (appType.isNullOrBlank()) {
            return null
        }

        val applet = database.appletStore.load(appId)
        if (applet != null) {
            // Single-package record: needs a non-empty path, a non-null frameworkVersion, and an
            // existing file.
            if (applet.packages.isNullOrEmpty()) {
                // 不是多包，单包存放path
                // 单包模式下或者主包
                val path = applet.path
                if (path.isNullOrEmpty() || applet.frameworkVersion == null) {
                    return null
                }
                // The path must contain "$appId/$appType" and end with "$appId.zip". For appId
                // "a1" of type "release", a path like ".../a1/release/.../a1.zip" passes. A file
                // cached under another type fails, so a type change forces a full download.
                if (path.contains("$appId/$appType") && path.endsWith("$appId.zip")
                        // 文件存在
                        && File(path).exists()) {
                    return applet
                }
            } else {
                // 多包模式下，基础包会存放frameworkVersion
                if (applet.frameworkVersion != null) {
                    return applet
                }
            }
        }
        return null
    }

    /**
     * 检查应用是否需要更新，需要时下载单包，多包时逐个下载子包并在超时时间内等待完成
     */
    private fun checkAppletUpdate(
        applet: FinApplet,
        timeout: Long,
        callback: (appletInfo: AppletDownLoadInfo) -> Unit
    ) {
        val appId = applet.id

        // appType 一致性问题导致的应用不一致问题，始终重新下载
        val localApplet = findDownloadedApplet(appId, applet.appletType)
        if (localApplet != null) {
            // true means the local copy is stale. A local single package is stale if the remote is
            // now multi-package, if version, sequence or recorded md5 differ, or if the file's
            // actual md5 no longer matches the record. A null local md5 is compared as "" against
            // the remote one.
            val needCompare: Boolean = if (localApplet.packages.isNullOrEmpty()) {
                // 本地单包模式
                if (!applet.packages.isNullOrEmpty()
                        || localApplet.version != applet.version
                        || localApplet.sequence != applet.sequence
                        || (localApplet.fileMd5 ?: "") != applet.fileMd5
                        || localApplet.fileMd5 != FileUtil.getMd5(File(localApplet.path))) {
                    // md5 校验失败重新下载
                    true
                } else {
                    false
                }
            } else {
                // 本地多包模式
                if (applet.packages.isNullOrEmpty()
                        || localApplet.version != applet.version
                        || localApplet.sequence != applet.sequence
                        || (localApplet.fileMd5 ?: "") != applet.fileMd5) {
                    true
                } else {
                    false
                }
            }

            if (!needCompare) {
                FinAppTrace.d(
                    "FinStoreImpl",
                    "checkFinAppletForUpdate the applet already exists, it does not need to be updated, $appId"
                )
                callback(AppletDownLoadInfo(appId, true, false))
                return
            }
        }

        val updater = AppletUpdateCallback(this, localApplet, applet, appId)

        if (applet.packages.isNullOrEmpty()) {
            // 发现新包，更新到本地
            finAppDownloader.downloadApplet(applet, AppletDownloadCallback(appId, updater, callback))
        } else {
            // 对于多包而言，逐个更新子包
            updater.saveUpdatedApplet(null)
            // One latch count per subpackage, each handed to its own SubpackageUpdateCallback.
            val doneSignal = CountDownLatch(applet.packages.size)
            // One flag shared by all subpackage callbacks. Any single failure turns the whole
            // result into downloaded=false.
            val failedFlag = Ref.BooleanRef()
            failedFlag.element = false
            val finAppDownloader = finAppDownloader
            applet.packages.forEach {
                finAppDownloader.downloadSubpackage(
                    applet,
                    it,
                    SubpackageUpdateCallback(
                        it,
                        this,
                        applet,
                        appId,
                        doneSignal,
                        failedFlag
                    )
                )
            }
            // Waits at most timeout seconds. The result is reported below either way.
            doneSignal.await(timeout, TimeUnit.SECONDS)

            // isUpdated is true on both branches; only isDownloaded reflects failedFlag.
            if (failedFlag.element) {
                callback(AppletDownLoadInfo(appId, isDownloaded = false, isUpdated = true))
            } else {
                callback(AppletDownLoadInfo(appId, isDownloaded = true, isUpdated = true))
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    override fun release() {
        if (!f_2.e(application)) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        // 检查是否需要进行应用更新
        if (lastIntervalCheckForUpdatesTime > 0) {
            val interval = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime
            if (interval < 86400000) {
                // 1 天只检查一次
                FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates : $interval")
                return
            }
        }

        // 1、区分 apiServer 场景
        val apiServer = storeConfig.apiServer
        // Only applets used against this store's apiServer are checked.
        val usedApplets = FinAppClient.appletApiManager.usedApplets
            .filter { it.apiUrl == apiServer }

        // 2、仅取最后使用的 N 个应用
        val sliced = usedApplets.takeLast(finAppConfig.appletIntervalUpdateLimit)
        if (sliced.isEmpty()) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates usedApplets is empty")
            return
        }

        val callback = GrayAppletHandler(this, apiServer)

        // Used only by the encrypted branch. It is sent with the request and must match the uuid
        // in the decrypted response, otherwise that response is dropped.
        val uuid = UUID.randomUUID().toString()

        if (storeConfig.encryptServerData) {
            val api = createAppletStoreApiAlt()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            // Each item carries the applet id plus its version configs from DalnoDexManager.
            val postBody = GrayAppletVersionBatchReq(sliced.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.instance.listVersionConfigs(applet.id)
                )
            }, Exp())

            postBody.uuid = uuid
            postBody.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getGrayAppletVersionBatchEncrypted(body, deviceId, postBody).enqueue(object :
                Callback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                override fun onResponse(
                    call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    response: Response<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
                ) {
                    if (response.isSuccessful) {
                        val decryptInfo = (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data?.decryptInfo(
                            storeConfig.sdkSecret,
                            GrayAppletVersionBatchResp::class.java
                        )
                        // A missing decryption result and a uuid mismatch are treated the same
                        // way: logged, and no update handling.
                        if (decryptInfo != null && decryptInfo.uuid == uuid) {
                            callback.handleGrayBatch(decryptInfo.data)
                        } else {
                            FinAppTrace.e("FinStoreImpl", "intervalCheckForUpdates，uuid校验失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")

                        var error = response.errorBody()?.string()

                        // The server's own error text replaces the raw error body, unless it is
                        // blank.
                        getResponseError(error)?.error?.let {
                            error = if (it.isBlank()) error else it
                        }

                        FinAppTrace.e("FinStoreImpl", Throwable(error).localizedMessage)
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    t: Throwable
                ) {
                    val msg = "request onFailure:${t.localizedMessage}"
                    FinAppTrace.d("RestUtil", msg)

                    FinAppTrace.e("FinStoreImpl", t.localizedMessage)
                }
            })


            return
        } else {
            // Unencrypted branch: no uuid, signed with generateSign instead of generateSignV2.
            // GrayAppletCallback handles the reply.
            val api = createAppletStoreApi()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            val postBody = GrayAppletVersionBatchReq(sliced.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.instance.listVersionConfigs(applet.id)
                )
            }, Exp())

            postBody.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getGrayAppletVersionBatch(body, deviceId, postBody).enqueue(GrayAppletCallback(callback))
        }
    }

    /**
     * Asks the server for the current versions of appIds. Results and errors go to fnCallback.
     * Error codes: 10003 when f_2.d rejects the network, 13004 on uuid mismatch (encrypted only),
     * 9999 on HTTP or transport failure. An empty appIds list still sends a request with an empty
     * list.
     */
    override fun downloadApplets(
        context: Context,
        appIds: List<String>,
        fnCallback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        if (!f_2.d(context)) {
            fnCallback.onError(10003, context.getString(StringIds.networkUnavailable))
            FinAppTrace.d("FinStoreImpl", "current network is not work")
            return
        }

        val apiServer = storeConfig.apiServer
        // The handler is created for the "release" type, whatever the applets are.
        val callback = DalnoDexHandler(this, "release", apiServer, fnCallback)

        val uuid = UUID.randomUUID().toString()

        if (storeConfig.encryptServerData) {
            val api = createAppletStoreApiAlt()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            // The request body is built the same way as in release(), but from the given appIds
            // rather than from used applets.
            val postBody = GrayAppletVersionBatchReq(appIds.map { appId ->
                GrayAppletVersionBatchReqListItem(
                    appId,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.instance.listVersionConfigs(appId)
                )
            }, Exp())

            postBody.uuid = uuid
            postBody.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getGrayAppletVersionBatchEncrypted(body, deviceId, postBody).enqueue(object :
                Callback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                override fun onResponse(
                    call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    response: Response<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
                ) {
                    if (response.isSuccessful) {
                        val decryptInfo = (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data?.decryptInfo(
                            storeConfig.sdkSecret,
                            GrayAppletVersionBatchResp::class.java
                        )
                        if (decryptInfo != null && decryptInfo.uuid == uuid) {
                            callback.onBatchResponse(decryptInfo.data)
                        } else {
                            fnCallback.onError(13004, "uuid校验失败")
                            FinAppTrace.e("FinStoreImpl", "uuid校验失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")

                        var error = response.errorBody()?.string()

                        getResponseError(error)?.error?.let {
                            error = if (it.isBlank()) error else it
                        }

                        FinAppTrace.e("FinStoreImpl", Throwable(error).localizedMessage)
                        fnCallback.onError(
                            9999,
                            Throwable(error).localizedMessage
                        )
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    t: Throwable
                ) {
                    val msg = "request onFailure:${t.localizedMessage}"
                    FinAppTrace.d("RestUtil", msg)

                    FinAppTrace.e("FinStoreImpl", t.localizedMessage)
                    fnCallback.onError(
                        9999,
                        t.localizedMessage
                    )
                }
            })
            return
        } else {
            val api = createAppletStoreApi()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            val postBody = GrayAppletVersionBatchReq(appIds.map { appId ->
                GrayAppletVersionBatchReqListItem(
                    appId,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.instance.listVersionConfigs(appId)
                )
            }, Exp())

            postBody.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getGrayAppletVersionBatch(body, deviceId, postBody).enqueue(DalnoDexCallback(callback, fnCallback))
        }
    }

    /**
     * Background variant of checkAppletUpdate. It reports to no caller and does not wait for
     * subpackages. It uses the same staleness rules.
     */
    private fun checkIntervalUpdate(applet: FinApplet, frameworkInfo: FrameworkInfo?) {
        val appId = applet.id

        // 已下载应用的应用信息
        val localApplet: FinApplet?

        // appType 一致性问题导致的应用不一致问题，始终重新下载
        localApplet = findDownloadedApplet(appId, applet.appletType)

        // With no usable local copy and no frameworkInfo, there is nothing to compare against, so
        // no download.
        if (localApplet == null && frameworkInfo == null) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates there is no downloaded applet and frameworkInfo is null")
            return
        } else if (localApplet != null) {
            val needCompare: Boolean = if (localApplet.packages.isNullOrEmpty()) {
                // 本地单包模式
                if (!applet.packages.isNullOrEmpty()
                        || localApplet.version != applet.version
                        || localApplet.sequence != applet.sequence
                        || (localApplet.fileMd5 ?: "") != applet.fileMd5
                        || localApplet.fileMd5 != FileUtil.getMd5(File(localApplet.path))) {
                    // md5 校验失败重新下载
                    true
                } else {
                    false
                }
            } else {
                // 本地多包模式
                if (applet.packages.isNullOrEmpty()
                        || localApplet.version != applet.version
                        || localApplet.sequence != applet.sequence
                        || (localApplet.fileMd5 ?: "") != applet.fileMd5) {
                    true
                } else {
                    false
                }
            }

            if (!needCompare) {
                FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates the applet already exists, it does not need to be updated, $appId")
                return
            }
        }

        // The network check runs after the comparison, so an up-to-date applet returns before any
        // network query.
        if (!f_2.e(application)) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        val updater = IntervalAppletUpdater(this, localApplet,frameworkInfo, applet, appId)

        if (applet.packages.isNullOrEmpty()) {
            // 发现新包，更新到本地
            finAppDownloader.downloadApplet(applet, IntervalDownloadCallback(appId, updater))
        } else {
            // 对于多包而言，逐个更新子包
            updater.saveIntervalApplet(null)

            val finAppDownloader = finAppDownloader
            applet.packages.forEach {
                finAppDownloader.downloadSubpackage(
                    applet,
                    it,
                    SubpackageIntervalCallback(
                        it,
                        this,
                        applet,
                        appId
                    )
                )
            }
        }
    }

    /**
     * Makes sure applet.frameworkVersion is set before callback. It first copies the version from
     * a usable local record. Only if that is empty too does it fetch the framework. Both fetch
     * handlers are given callback.
     */
    private fun ensureFrameworkVersion(applet: FinApplet, callback: (FinApplet) -> Unit) {
        if (applet.frameworkVersion.isNullOrEmpty()) {
            val localApplet = findDownloadedApplet(applet.id, applet.appletType)
            val version = localApplet?.frameworkVersion
            if (version.isNullOrEmpty()) {
                frameworkManager.fetchFramework(applet, false, FrameworkVersionSetter(applet, callback),
                    FrameworkFailureHandler(callback, applet))
            } else {
                applet.frameworkVersion = version
                callback(applet)
            }
        } else {
            callback(applet)
        }
    }

    /**
     * Only "release" applets are recorded; other types return without an event.
     */
    private fun recordAppletEvent(
        appId: String,
        appUrl: String,
        sequence: Int,
        appletType: String,
        success: Boolean,
        codeId: String,
        errorHandler: String,
        host: String,
        error: String?) {
        if (appletType != "release") {
            return
        }
        eventRecorder.u(appId, appUrl, sequence, success, codeId, errorHandler, host, error, System.currentTimeMillis())
    }

    /**
     * The failure is shown as a toast, recorded (release only), and passed to finAppManager if one
     * is set. The toast is posted to the UI thread, so this can run from any thread.
     */
    private fun reportStartFailure(context: Context, appId: String, sequence: Int, appletType: String, code: Int, msgId: Int) {
        val errorContent = context.getString(msgId)
        context.toastOnUiThread(errorContent)
        FinStoreImpl@ recordAppletEvent(appId, "", sequence, appletType, false, "", "", storeConfig.apiServer, errorContent)
        FinAppClient.finAppManager?.onAppletLoadFail(appId, code, errorContent)
    }

    /**
     * Checks run in this order, and the first failure is reported and stops the rest. Invalid
     * license gives 10000. runtime.j() false gives 10002. When runtime.g() is true, runtime.i()
     * false gives 15003 and runtime.k() false gives 15004. A blank codeId gives 15016 with failtip
     * as the message.
     */
    private fun checkStartAllowed(context: Context, appId: String, codeId: String, seq: Int, appType: String, failtip: Int): Boolean {
        val license = FinAppClient.checkLicense()
        if (!license) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 10000, StringIds.invalidLicense)
            return false
        }
        if (!runtime.j()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 10002, StringIds.startAppletDisabled)
            return false
        }
        if (runtime.g() && !runtime.i()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 15003, StringIds.startAppletNotAllowed)
            return false
        }
        if (runtime.g() && !runtime.k()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 15004, StringIds.startAppletRestricted)
            return false
        }
        if (codeId.isBlank()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 15016, failtip)
            return false
        }
        return true
    }

    /**
     * 打开开发版小程序
     *
     * @param context              [Context]
     * @param startAppletDecryptInfo     [StartAppletDecryptInfo]
     * @param fromAppId            optional
     * @param hideMiniProgramCloseButton        小程序隐藏关闭按钮
     */
    private fun startDevelopmentApplet(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean
    ) {
        // A missing appId or codeId becomes "", so a missing codeId fails the blank check with
        // 15016. A missing sequence becomes -1.
        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        val startAppletTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "development", StringIds.codeIdIsEmpty)) {
            return
        }

        FinAppAIDLRouter.startAppletFromDecryptInfoBasic(
            context,
            startAppletDecryptInfo,
            fromAppId,
            storeConfig,
            startAppletTime,
            showSplash,
            showMiniProgramRestartButton,
            schemes,
            hideMiniProgramCloseButton
        )

        commonReporter.reportIfChanged()
    }

    /**
     * 打开临时小程序
     *
     * @param context              [Context]
     * @param startAppletDecryptInfo     [StartAppletDecryptInfo]
     * @param fromAppId            optional
     * @param hideMiniProgramCloseButton        小程序隐藏关闭按钮
     */
    private fun startTemporaryApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?, showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?, hideMiniProgramCloseButton: Boolean) {

        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        val startAppletTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "temporary", StringIds.codeIdIsEmpty)) {
            return
        }

        FinAppAIDLRouter.startAppletFromDecryptInfo(
            context,
            startAppletDecryptInfo,
            fromAppId,
            storeConfig,
            startAppletTime,
            showSplash,
            showMiniProgramRestartButton,
            schemes,
            hideMiniProgramCloseButton
        )
        commonReporter.reportIfChanged()
    }

    /**
     * 打开体验版小程序
     *
     * @param context   [Context]
     * @param startAppletDecryptInfo     [StartAppletDecryptInfo]
     */
    private fun startTrialApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?, showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?, hideMiniProgramCloseButton: Boolean) {

        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        if (!checkStartAllowed(context, appId, codeId, seq, "trial", StringIds.codeIdIsEmpty)) {
            return
        }

        // Unlike the other start paths, this one fetches the applet info by code itself rather
        // than going through FinAppAIDLRouter.
        FinAppletTypeInfoActivity.f.c(context, "trial", showSplash, showMiniProgramRestartButton)
        val info = FinAppInfo()
        info.appId = appId
        info.codeId = codeId
        info.fromAppId = fromAppId
        info.finStoreConfig = storeConfig
        info.appType = "trial"
        info.startParams = startAppletDecryptInfo.startParams
        info.cryptInfo = startAppletDecryptInfo.mopQrCodeSign
        info.isFromManager = startAppletDecryptInfo.isFromManager
        info.schemes = schemes

        info.hideMiniProgramCloseButton = hideMiniProgramCloseButton

        // The network is checked only after the start checks pass. Failure is reported as 10003
        // through AppletLoadErrorHandler, not reportStartFailure.
        val errorReporter = AppletLoadErrorHandler(appId, context)
        if (!f_2.d(context)) {
            val noNetworkMsg = context.getString(StringIds.networkIsNotConnected)
            val retryUserType = context.getString(StringIds.checkNetworkThenStartApplet)
            errorReporter.reportLoadError(10003, noNetworkMsg, retryUserType, true)
            return
        }

        // A missing mopQrCodeSign is sent as "".
        finAppInfoManager.fetchAppletByCode(codeId, "trial", startAppletDecryptInfo.mopQrCodeSign ?: "", null,
            AppInfoLauncher(appId, info, codeId, context, showSplash, showMiniProgramRestartButton),
            ErrorReporter(errorReporter, context)
        )

        commonReporter.reportIfChanged()
    }

    /**
     * 打开体验版小程序(App端通过小程序列表进入)
     *
     * @param context   [Context]
     * @param startAppletDecryptInfo     [StartAppletDecryptInfo]
     */
    private fun startManagedTrialApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?, showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?, hideMiniProgramCloseButton: Boolean) {
        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        val startAppletTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "trial", StringIds.codeIdIsEmpty)) {
            return
        }

        FinAppAIDLRouter.startAppletFromDecryptInfoPlain(
            context,
            startAppletDecryptInfo,
            fromAppId,
            storeConfig,
            startAppletTime,
            showSplash,
            showMiniProgramRestartButton,
            schemes,
            hideMiniProgramCloseButton
        )

        commonReporter.reportIfChanged()
    }

    /**
     * Only "release" applets are stored. Usage is recorded for the configured userId.
     */
    private fun saveReleaseApplet(applet: FinApplet) {
        if (applet.appletType != "release") {
            return
        }
        database.appletStore.save(applet)
        database.usedAppletStore.recordUsage(applet, finAppConfig.userId)
    }

    /**
     * Any existing database record counts as already loaded and succeeds with "". A missing zip
     * gives error 12000 with an empty message.
     */
    override fun preloadApplet(context: Context, appId: String, frameworkVersion: String, offlineAppletPath: String, callback: FinCallback<String>) {
        val localApplet = database.appletStore.load(appId)
        if (localApplet == null) {
            FinAppTrace.d("FinStoreImpl", "preload applet")
            val file = File(offlineAppletPath)
            if (!file.exists()) {
                Log.e("FinStoreImpl","preload zip path don't exist")
                callback.onError(12000, "")
            } else {

                // The unzip target is cacheDir/offline/ plus the zip's md5 with "." replaced by
                // "_". The same zip content always maps to the same directory.
                val unzipCacheFilePath = context.cacheDir.absolutePath + "/offline/" + file.md5().replace(".", "_")
                Log.d("FinStoreImpl","preloadApplet," + offlineAppletPath + "," + unzipCacheFilePath)
                UnZipManager.unzip(offlineAppletPath, unzipCacheFilePath, UrlUtils.encode("miniprogram" + appId), completionHandler = MiniAppUnzipCallback(this,
                    unzipCacheFilePath, "release", frameworkVersion, appId, context, callback))
            }
        } else {
            Log.d("FinStoreImpl", "applet exist")
            callback.onSuccess("")
        }
    }

    /**
     * Dispatches on the decrypted type. "review" keeps its sequence. "release" passes a null
     * sequence. "temporary" and "remoteDebug" share one path. "trial" is split by isFromManager.
     * Any other type, including a missing one (""), fails with 10001.
     */
    override fun startDecryptedApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?, showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?, hideMiniProgramCloseButton: Boolean) {
        val appId = startAppletDecryptInfo.appId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)
        val appType = startAppletDecryptInfo.type.orEmpty()
        if (appType == "review") {
            startApplet(context, appId, "review", seq, startAppletDecryptInfo.startParams, versionCode = null, cryptInfo = startAppletDecryptInfo.mopQrCodeSign,
                isFromManager = startAppletDecryptInfo.isFromManager,
                showSplash = showSplash, showMiniProgramRestartButton = showMiniProgramRestartButton, schemes = schemes, hideMiniProgramCloseButton = hideMiniProgramCloseButton)
        } else if (appType == "release") {
            startApplet(context, appId, "release", sequence = null, versionCode = null, startParams = startAppletDecryptInfo.startParams, cryptInfo = startAppletDecryptInfo.mopQrCodeSign,
                isFromManager = startAppletDecryptInfo.isFromManager,
                showSplash = showSplash, showMiniProgramRestartButton = showMiniProgramRestartButton, schemes = schemes, hideMiniProgramCloseButton = hideMiniProgramCloseButton)
        } else if (appType == "temporary" || appType == "remoteDebug") {
            startTemporaryApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
        } else if (appType == "development") {
            startDevelopmentApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
        } else if (appType == "trial") {
            if (startAppletDecryptInfo.isFromManager) {
                startManagedTrialApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
            } else {
                startTrialApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
            }
        } else {
            reportStartFailure(context, appId, seq, appType, 10001, StringIds.unknownAppletType)
        }
    }

    /**
     * 通过 appId 打开小程序
     *
     * @param context   [Context]
     * @param appId     [String]
     * @param sequence  optional, 版本序号
     * @param startParams optional
     */
    override fun startApplet(context: Context,
        appId: String,
        appType: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        versionCode: String?,
        cryptInfo: String?,
        isFromManager: Boolean,
        showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean
    ) {
        val startAppletTime = System.currentTimeMillis()

        // appId is passed in the codeId position, so a blank appId fails with appIdIsEmpty
        // (15016).
        if (!checkStartAllowed(context, appId, appId, sequence.orElse(-1), appType, StringIds.appIdIsEmpty)) {
            return
        }

        FinAppAIDLRouter.startAppletById(
            context,
            appId,
            appType,
            sequence,
            startParams,
            versionCode,
            cryptInfo,
            isFromManager,
            storeConfig,
            startAppletTime,
            showSplash,
            showMiniProgramRestartButton,
            schemes,
            hideMiniProgramCloseButton
        )

        commonReporter.reportIfChanged()
    }

    /**
     * startTime is stamped before the checks. Checks run with type "trial" for every finAppInfo.
     */
    override fun openApplet(context: Context, finAppInfo: FinAppInfo, showSplash: Boolean, showMiniProgramRestartButton: Boolean) {
        val appId = finAppInfo.appId.orEmpty()
        val codeId = finAppInfo.codeId.orEmpty()
        val seq = finAppInfo.sequence.orElse(-1)
        finAppInfo.startTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "trial", StringIds.codeIdIsEmpty)) {
            return
        }

        FinAppAIDLRouter.startApplet(
            context = context,
            appInfo = finAppInfo,
            showSplash = showSplash,
            showMiniProgramRestartButton = showMiniProgramRestartButton
        )

        commonReporter.reportIfChanged()
    }

    /**
     * Same unzip layout as preloadApplet, but for a framework zip and with no database lookup
     * first. A missing file gives 12000.
     */
    override fun fetchAppletInfo(context: Context, offlineLibraryPath: String, callback: FinCallback<String>) {
        val file = File(offlineLibraryPath)
        if (!file.exists()) {
            Log.e("FinStoreImpl","preloadFramework zip path don't exist")
            callback.onError(12000, "")
        } else {
            val unzipCacheFilePath = context.cacheDir.absolutePath + "/offline/" + file.md5().replace(".", "_")
            Log.d("FinStoreImpl","preloadFramework," + offlineLibraryPath + "," + unzipCacheFilePath)
            UnZipManager.unzip(offlineLibraryPath, unzipCacheFilePath, UrlUtils.encode("miniprogramframework"),
                    completionHandler = FrameworkPreloadCallback(this, unzipCacheFilePath, callback))
        }
    }

    companion object {
    }
}
