/*
 * Starts applets of several types after license and runtime checks, refreshes locally stored
 * applets against the server's batch version query, and unpacks offline applet and framework
 * archives. Version queries go out from downloadApplets or release as a signed
 * GrayAppletVersionBatchReq; when storeConfig.encryptServerData is set, the reply is decrypted and
 * must echo the request's uuid. downloadApplets hands results to DalnoDexHandler, which fills in
 * framework versions and runs checkAppletUpdate for each applet, joining them with a latch.
 * Downloads end in callback classes that write through AppletUpdateCallback or
 * IntervalAppletUpdater into saveReleaseApplet, which persists only release applets to the
 * database reached through StoreProvider.
 */
package app.store2

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import app.bridge.FinAppAIDLRouter
import app.dalnodex.DalnoDexManager
import app.display.orDefaultText
import app.display.orElse
import app.display.UiThreadUtils
import app.display.toastOnUiThread
import app.framework.FrameworkManager
import app.ids.StringIds
import app.report.CommonReporter
import app.report.PrivateReporter
import app.store.AppletDownloader
import app.store.AppletInfoLoader
import app.store3.StoreProvider
import app.util.FileUtil
import app.util.PreferenceDelegate
import app.util.UrlUtils
import app.util.unzip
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
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * AppletStore bound to one storeConfig. Its helpers are lazy, so each is built on first use and
 * then reused for the life of this instance.
 *
 * Private callback adapters for store operations. The inner classes reach the enclosing store for
 * database access and for saving applets.
 */
internal class FinStoreImpl(
    val application: Application,
    override val finAppConfig: FinAppConfig,
    override val storeConfig: FinStoreConfig
) : AppletStore {

    /**
     * Receives this store itself. The init block calls report on it, so this reporter is built
     * during construction rather than on first outside use.
     */
    val privateReporter: PrivateReporter by lazy {
        PrivateReporter(application, finAppConfig, this)
    }

    /**
     * Each launch path calls reportIfChanged on it once the hand-off to FinAppAIDLRouter or the
     * type-info activity has been made.
     */
    val commonReporter: CommonReporter by lazy {
        CommonReporter(application, finAppConfig, this)
    }

    /**
     * Used here only by startTrialApplet, to resolve a trial applet from its codeId and the QR
     * sign.
     */
    val finAppInfoManager: AppletInfoLoader by lazy {
        AppletInfoLoader(application, finAppConfig, storeConfig)
    }

    /**
     * Serves both the whole-archive downloads and the per-package downloads in checkAppletUpdate
     * and checkIntervalUpdate.
     */
    val finAppDownloader: AppletDownloader by lazy {
        AppletDownloader(application, finAppConfig, storeConfig)
    }

    /**
     * Used by ensureFrameworkVersion only when neither the server record nor the local copy
     * carries a framework version.
     */
    val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, storeConfig)
    }

    /**
     * Exposed through runtime; its checks decide, in checkStartAllowed, whether an applet may
     * start.
     */
    private val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, storeConfig)
    }

    /**
     * Persisted through PreferenceDelegate under a key that begins with storeConfig.apiServer, so
     * each server keeps its own timestamp. It defaults to 0L, which release treats as never
     * checked and so skips the one-day gate.
     */
    var lastIntervalCheckForUpdatesTime: Long by PreferenceDelegate(
        application,
        "${storeConfig.apiServer}_lastIntervalCheckForUpdatesTime",
        0L
    )

    /**
     * Resolved once per instance and sent as a parameter with every batch version request.
     */
    private val deviceId: String by lazy {
        DeviceIdProvider(application).getDeviceId()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the delegates
     * above already exist here. Reading runtime builds licenseConfigManager, and runtime.l() is
     * called before privateReporter is created and reports.
     */
    init {
        runtime.l()
        privateReporter.report()
    }

    /**
     * This is a getter, not a cached field, so each access calls
     * StoreProvider.getOrCreate(application, false) again.
     */
    val database: StoreProvider
        get() = StoreProvider.getOrCreate(application, false)

    /**
     * Returns the lazy licenseConfigManager, so the first read of runtime builds it.
     */
    override val runtime: LicenseConfigManager
        get() = licenseConfigManager

    /**
     * Returns the stored record only if it looks usable. A blank appId or appType, no stored row,
     * a single-package row without a path or frameworkVersion, or a path that fails the layout or
     * existence check all give null.
     */
    private fun findDownloadedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }

        if (appType.isNullOrBlank()) {
            return null
        }

        // The lookup is by appId alone. appType is used only to match the archive path below, so a
        // row saved under another type counts as not downloaded.
        val applet = database.appletStore.load(appId)
        if (applet != null) {
            if (applet.packages.isNullOrEmpty()) {
                // 不是多包，单包存放path
                // 单包模式下或者主包
                val path = applet.path
                // In single-package mode a row is usable only if it has both a path and a
                // frameworkVersion.
                if (path.isNullOrEmpty() || applet.frameworkVersion == null) {
                    return null
                }
                // Example: appId "a1" and appType "release" accept "/x/a1/release/a1.zip" if that
                // file exists. "/x/a1/trial/a1.zip" fails the contains check, and
                // "/x/a1/release/b.zip" fails endsWith.
                if (path.contains("$appId/$appType") && path.endsWith("$appId.zip")
                        // 文件存在
                        && File(path).exists()) {
                    return applet
                }
            } else {
                // 多包模式下，基础包会存放frameworkVersion
                if (applet.frameworkVersion != null) {
                    // Paths are not checked in multi-package mode. A row saved by
                    // saveUpdatedApplet(null) has a null path and still counts as downloaded once
                    // frameworkVersion is set.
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
        // Compares the server record with the usable local copy, then either reports no change or
        // downloads. One archive goes through AppletDownloadCallback. For several packages, each
        // is downloaded and the wait is bounded by timeout seconds. callback runs exactly once per
        // path taken.
        val appId = applet.id

        // appType 一致性问题导致的应用不一致问题，始终重新下载
        val localApplet = findDownloadedApplet(appId, applet.appletType)
        // A null here, such as a missing file or a different appType, skips the comparison and
        // always leads to a download.
        if (localApplet != null) {
            // Any change of packaging mode, version, sequence or fileMd5 forces a download. Only
            // the single-package branch also hashes the file on disk, so a damaged local zip is
            // fetched again. A local null fileMd5 compares as "" against the server value.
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

            // needCompare true means a download is needed; false means the local copy matches the
            // server record.
            if (!needCompare) {
                FinAppTrace.d(
                    "FinStoreImpl",
                    "checkFinAppletForUpdate the applet already exists, it does not need to be updated, $appId"
                )
                // The third argument is false only on this path, where nothing was downloaded;
                // every download path passes true.
                callback(AppletDownLoadInfo(appId, true, false))
                return
            }
        }

        // Holds the local copy, which may be null, and the server record, so the result can be
        // merged and saved after a download.
        val updater = AppletUpdateCallback(localApplet, applet, appId)

        // A null or empty package list means single-archive mode; the saved path comes from
        // AppletDownloadCallback on success.
        if (applet.packages.isNullOrEmpty()) {
            // 发现新包，更新到本地
            finAppDownloader.downloadApplet(applet, AppletDownloadCallback(appId, updater, callback))
        } else {
            // 对于多包而言，逐个更新子包
            updater.saveUpdatedApplet(null)
            // The record is saved with a null path before any package download starts. The latch
            // starts at the package count, for example 3 packages give 3, and each
            // SubpackageUpdateCallback counts down once.
            val doneSignal = CountDownLatch(applet.packages.size)
            // Shared with every SubpackageUpdateCallback; any onError sets it to true, and nothing
            // resets it.
            val failedFlag = Ref.BooleanRef()
            failedFlag.element = false
            // Reads the lazy downloader once, outside the loop.
            val finAppDownloader = finAppDownloader
            applet.packages.forEach {
                finAppDownloader.downloadAppletPackage(
                    applet,
                    it,
                    SubpackageUpdateCallback(
                        it,
                        appId,
                        doneSignal,
                        failedFlag
                    )
                )
            }
            // Returns when all packages have answered or after timeout seconds, whichever comes
            // first. The boolean result is not read, so only failures reported before this point
            // count.
            doneSignal.await(timeout, TimeUnit.SECONDS)

            // Reports (appId, false, true) if any package reported an error, otherwise (appId,
            // true, true).
            if (failedFlag.element) {
                callback(AppletDownLoadInfo(appId, false, true))
            } else {
                callback(AppletDownLoadInfo(appId, true, true))
            }
        }
    }

    /**
     * Periodic background refresh: it runs only on WiFi and at most once per day per server. It
     * sends the most recently used applets of this apiServer to the batch version API and passes
     * the answer to GrayAppletHandler. It returns without calling anyone when a gate fails.
     */
    @SuppressLint("StaticFieldLeak")
    override fun release() {
        if (!NetworkUtils.isWifiConnected(application)) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        // 检查是否需要进行应用更新
        if (lastIntervalCheckForUpdatesTime > 0) {
            // Example: a last check at T and a current time of T + 3,600,000 ms give an interval
            // of 3,600,000, which is below 86,400,000, so the method returns. At T + 90,000,000 it
            // goes on.
            val interval = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime
            if (interval < 86400000) {
                // 1 天只检查一次
                FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates : $interval")
                return
            }
        }

        // 1、区分 apiServer 场景
        val apiServer = storeConfig.apiServer
        // Only applets whose apiUrl equals this store's apiServer are considered, so applets used
        // through other servers are left alone.
        val usedApplets = FinAppClient.appletApiManager.usedApplets
            .filter { it.apiUrl == apiServer }

        // 2、仅取最后使用的 N 个应用
        val sliced = usedApplets.takeLast(finAppConfig.appletIntervalUpdateLimit)
        // takeLast keeps order and takes from the end. Example: 10 used applets and a limit of 3
        // give the last 3; a limit of 20 gives all 10.
        if (sliced.isEmpty()) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates usedApplets is empty")
            return
        }

        // Receives this store and the server address; the decoded batch result goes to its
        // handleGrayBatch.
        val callback = GrayAppletHandler(this, apiServer)

        // Sent only on the encrypted path; the decrypted reply must carry the same value, which
        // ties the reply to this request.
        val uuid = UUID.randomUUID().toString()

        // The encrypted path uses the alternate API, sets uuid and signs with generateSignV2. The
        // plain path uses generateSign without a uuid.
        if (storeConfig.encryptServerData) {
            val api = createAppletStoreApiAlt()

            // The whole storeConfig is serialized to JSON and sent next to the device id and the
            // signed body.
            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            // Each item carries the applet id plus its version configs from DalnoDexManager.
            val postBody = GrayAppletVersionBatchReq(sliced.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.listVersionConfigs(applet.id)
                )
            }, Exp())

            postBody.uuid = uuid
            // Signing comes after uuid is set, so the signature covers the uuid.
            postBody.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getEncryptedGrayAppletVersionBatch(body, deviceId, postBody).enqueue(object :
                Callback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                override fun onResponse(
                    call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    response: Response<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
                ) {
                    if (response.isSuccessful) {
                        // The reply is decrypted with storeConfig.sdkSecret into
                        // GrayAppletVersionBatchResp; a null data gives a null decryptInfo.
                        val decryptInfo = (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data?.decryptInfo(
                            storeConfig.sdkSecret,
                            GrayAppletVersionBatchResp::class.java
                        )
                        // A null result or a uuid that differs from this request's is only logged;
                        // no handler is called in that case.
                        if (decryptInfo != null && decryptInfo.uuid == uuid) {
                            callback.handleGrayBatch(decryptInfo.data)
                        } else {
                            FinAppTrace.e("FinStoreImpl", "intervalCheckForUpdates，uuid校验失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")

                        // When getResponseError yields a non-blank error field, it replaces the
                        // raw body text; otherwise the raw body text is kept.
                        var error = response.errorBody()?.string()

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

                    // Transport failures are only logged on this path; no caller is notified.
                    FinAppTrace.e("FinStoreImpl", t.localizedMessage)
                }
            })


            // Ends here so the encrypted request is the only one sent.
            return
        } else {
            val api = createAppletStoreApi()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            val postBody = GrayAppletVersionBatchReq(sliced.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.listVersionConfigs(applet.id)
                )
            }, Exp())

            // The plain request carries no uuid, so the reply cannot be matched to it;
            // GrayAppletCallback receives the same handler.
            postBody.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getGrayAppletVersionBatch(body, deviceId, postBody).enqueue(GrayAppletCallback(callback))
        }
    }

    /**
     * Asks the server for the current versions of appIds. Results and errors go to fnCallback.
     * Error codes: 10003 when NetworkUtils.isNetworkConnected rejects the network, 13004 on uuid
     * mismatch (encrypted only), 9999 on HTTP or transport failure. An empty appIds list still
     * sends a request with an empty list.
     */
    override fun downloadApplets(
        context: Context,
        appIds: List<String>,
        fnCallback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            fnCallback.onError(10003, context.getString(StringIds.networkUnavailable))
            FinAppTrace.d("FinStoreImpl", "current network is not work")
            return
        }

        val apiServer = storeConfig.apiServer
        // DalnoDexHandler takes "release" as its appId argument and apiServer as its codeId
        // argument; both are passed on unchanged to toFinApplet.
        val callback = DalnoDexHandler("release", apiServer, fnCallback)

        // Used only on the encrypted path, where it is written into the body and checked against
        // the decrypted reply.
        val uuid = UUID.randomUUID().toString()

        if (storeConfig.encryptServerData) {
            val api = createAppletStoreApiAlt()

            val body = gSon.toJson(storeConfig)
            val deviceId = deviceId

            // One list item per requested id, in input order, each with the version configs that
            // DalnoDexManager reports for it.
            val postBody = GrayAppletVersionBatchReq(appIds.map { appId ->
                GrayAppletVersionBatchReqListItem(
                    appId,
                    // 2、携带应用 libs 版本信息
                    DalnoDexManager.listVersionConfigs(appId)
                )
            }, Exp())

            postBody.uuid = uuid
            postBody.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)

            api.getEncryptedGrayAppletVersionBatch(body, deviceId, postBody).enqueue(object :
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
                        // Only a matching uuid lets the result through to DalnoDexHandler; any
                        // other decrypted result ends the request with error 13004.
                        if (decryptInfo != null && decryptInfo.uuid == uuid) {
                            callback.invoke(decryptInfo.data)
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
                        // HTTP errors report 9999 with the mapped message, so a caller sees the
                        // server's error text when one can be parsed.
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
                    // Network or transport failures also map to 9999, with the throwable's
                    // message.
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
                    DalnoDexManager.listVersionConfigs(appId)
                )
            }, Exp())

            postBody.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)

            // The plain path routes success and failure through DalnoDexCallback, which applies
            // the same 9999 mapping.
            api.getGrayAppletVersionBatch(body, deviceId, postBody).enqueue(DalnoDexCallback(callback, fnCallback))
        }
    }

    /**
     * Background form of checkAppletUpdate: the same staleness test, but with no result callback.
     * A missing local copy is allowed only when frameworkInfo is given, and the downloads run only
     * on WiFi.
     */
    internal fun checkIntervalUpdate(applet: FinApplet, frameworkInfo: FrameworkInfo?) {
        val appId = applet.id

        // 已下载应用的应用信息
        val localApplet: FinApplet?

        // appType 一致性问题导致的应用不一致问题，始终重新下载
        localApplet = findDownloadedApplet(appId, applet.appletType)

        // With no usable local copy and no frameworkInfo, there is no framework version to give a
        // new record, so nothing is downloaded.
        if (localApplet == null && frameworkInfo == null) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates there is no downloaded applet and frameworkInfo is null")
            return
        } else if (localApplet != null) {
            // Same rules as in checkAppletUpdate: a change of packaging mode, version, sequence or
            // fileMd5 forces a download, and only the single-package branch hashes the file on
            // disk.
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

        // The WiFi check comes after the comparison, so an applet that is up to date returns
        // without any network check.
        if (!NetworkUtils.isWifiConnected(application)) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        // frameworkInfo, when present, overrides the saved frameworkVersion in
        // IntervalAppletUpdater.
        val updater = IntervalAppletUpdater(localApplet,frameworkInfo, applet, appId)

        // Package list null or empty means one archive; IntervalDownloadCallback saves its path
        // only on success.
        if (applet.packages.isNullOrEmpty()) {
            // 发现新包，更新到本地
            finAppDownloader.downloadApplet(applet, IntervalDownloadCallback(appId, updater))
        } else {
            // 对于多包而言，逐个更新子包
            updater.saveIntervalApplet(null)

            val finAppDownloader = finAppDownloader
            // Package downloads are started and left to run; SubpackageIntervalCallback only logs,
            // so nothing waits for them and failures are not reported.
            applet.packages.forEach {
                finAppDownloader.downloadAppletPackage(
                    applet,
                    it,
                    SubpackageIntervalCallback(
                        it,
                        appId
                    )
                )
            }
        }
    }

    /**
     * Calls callback with an applet that has a frameworkVersion when one is known. The order is:
     * the server record's own value, then the usable local copy's value, then
     * frameworkManager.fetchFramework. The first two call back on the current thread.
     */
    private fun ensureFrameworkVersion(applet: FinApplet, callback: (FinApplet) -> Unit) {
        if (applet.frameworkVersion.isNullOrEmpty()) {
            val localApplet = findDownloadedApplet(applet.id, applet.appletType)
            val version = localApplet?.frameworkVersion
            // Example: a server record with an empty frameworkVersion whose local copy holds "2.1"
            // gets "2.1" written onto the server record, and the callback runs at once.
            if (version.isNullOrEmpty()) {
                // Both handlers get the same callback, so the caller is told in either case; the
                // caller then checks frameworkVersion again.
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
     * Records an event only for release applets; calls with any other appletType return without
     * recording. A null error is stored as "".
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
        // The current wall-clock time is stored as the event time.
        eventRecorder.insertExitEvent(appId, appUrl, sequence, success, codeId, errorHandler, host, error ?: "", System.currentTimeMillis())
    }

    /**
     * Shared failure path for starts: shows the message as a toast, records a failed event (kept
     * only for release), and tells finAppManager, if one is set, with the numeric code.
     */
    private fun reportStartFailure(context: Context, appId: String, sequence: Int, appletType: String, code: Int, msgId: Int) {
        val errorContent = context.getString(msgId)
        context.toastOnUiThread(errorContent)
        // appUrl and codeId are recorded as empty, and the host is storeConfig.apiServer.
        FinStoreImpl@ recordAppletEvent(appId, "", sequence, appletType, false, "", "", storeConfig.apiServer, errorContent)
        FinAppClient.finAppManager?.onAppletLoadFail(appId, code, errorContent)
    }

    /**
     * Runs the start gates in a fixed order and stops at the first failure, reporting it through
     * reportStartFailure. Example: with a valid license and runtime.j() false, the result is false
     * with code 10002, and the later checks are not run.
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
        // The checks for 15003 and 15004 apply only while runtime.g() is true; when it is false,
        // both are skipped.
        if (runtime.g() && !runtime.i()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 15003, StringIds.startAppletNotAllowed)
            return false
        }
        if (runtime.g() && !runtime.k()) {
            reportStartFailure(context, appId, seq.orElse(-1), appType, 15004, StringIds.startAppletRestricted)
            return false
        }
        // The blank-id check comes last. Its message is failtip, which lets startApplet report the
        // appId text while the other callers report the codeId text.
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
        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        // A missing sequence becomes -1 and is used only in failure reports.
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        // Taken before the gates so that the time handed to the router includes the time spent
        // checking.
        val startAppletTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "development", StringIds.codeIdIsEmpty)) {
            return
        }

        // The development type goes through the router's Basic variant; other types use different
        // router entry points.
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

        // Runs only after a successful hand-off; a failed gate returns earlier without reporting.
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

        // Same steps as startDevelopmentApplet except that it calls startAppletFromDecryptInfo;
        // startDecryptedApplet sends both "temporary" and "remoteDebug" here.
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

        // No start time is taken here; the load is done in this process through finAppInfoManager
        // and not through the router.
        val appId = startAppletDecryptInfo.appId.orEmpty()
        val codeId = startAppletDecryptInfo.codeId.orEmpty()
        val seq = startAppletDecryptInfo.sequence.orElse(-1)

        if (!checkStartAllowed(context, appId, codeId, seq, "trial", StringIds.codeIdIsEmpty)) {
            return
        }

        // The type-info activity is opened before the network check and the fetch; AppInfoLauncher
        // opens it again later with the filled FinAppInfo.
        FinAppletTypeInfoActivity.start(context, "trial", showSplash, showMiniProgramRestartButton)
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

        // One mutable reference is shared by the error handler and AppInfoLauncher, so an id that
        // the launcher replaces is visible through the same Ref.
        val appIdRef = Ref.ObjectRef<String>()
        appIdRef.element = appId
        val errorReporter = AppletLoadErrorHandler(appIdRef, context)
        // Offline is reported through the same error handler, with code 10003 and a retry hint,
        // and no fetch is made.
        if (!NetworkUtils.isNetworkConnected(context)) {
            val noNetworkMsg = context.getString(StringIds.networkIsNotConnected)
            val retryUserType = context.getString(StringIds.checkNetworkThenStartApplet)
            errorReporter.invoke(10003, noNetworkMsg, retryUserType, true)
            return
        }

        // A null QR sign is sent as "". Success goes to AppInfoLauncher; an ApiError goes to
        // ErrorReporter, which reports code 11000.
        finAppInfoManager.fetchAppletByCode(codeId, "trial", startAppletDecryptInfo.mopQrCodeSign ?: "", null,
            AppInfoLauncher(appIdRef, codeId, context, info, showSplash, showMiniProgramRestartButton),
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

        // startDecryptedApplet sends trials opened from the app's applet list here; they go
        // through the router's Plain variant, not through fetchAppletByCode.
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
     * The single write path for downloaded applets: any type other than "release" is dropped, so
     * updates to other types are never persisted.
     */
    internal fun saveReleaseApplet(applet: FinApplet) {
        if (applet.appletType != "release") {
            return
        }
        database.appletStore.save(applet)
        // Usage is recorded against finAppConfig.userId together with the saved row.
        database.usedAppletStore.recordUsage(applet, finAppConfig.userId)
    }

    override fun preloadApplet(context: Context, appId: String, frameworkVersion: String, offlineAppletPath: String, callback: FinCallback<String>) {
        // Any stored row with this id counts as present; the archive is not checked, and the
        // callback gets an empty string.
        val localApplet = database.appletStore.load(appId)
        if (localApplet == null) {
            FinAppTrace.d("FinStoreImpl", "preload applet")
            val file = File(offlineAppletPath)
            if (!file.exists()) {
                Log.e("FinStoreImpl","preload zip path don't exist")
                // A missing archive reports 12000 with an empty message.
                callback.onError(12000, "")
            } else {

                // The target directory is named after the archive's MD5 with any "." turned into
                // "_". Example: a cache dir "/c" and an MD5 "abc" give "/c/offline/abc", so the
                // same file always unpacks to the same place.
                val unzipCacheFilePath = context.cacheDir.absolutePath + "/offline/" + FileUtil.getMd5(file).replace(".", "_")
                Log.d("FinStoreImpl","preloadApplet," + offlineAppletPath + "," + unzipCacheFilePath)
                // The third argument is built with UrlUtils.encode from "miniprogram" plus the
                // appId. MiniAppUnzipCallback receives the directory, the "release" type, the
                // given frameworkVersion and the caller's callback.
                unzip(offlineAppletPath, unzipCacheFilePath, UrlUtils.encode("miniprogram" + appId), callback = MiniAppUnzipCallback(this,
                    unzipCacheFilePath, "release", frameworkVersion, appId, context, callback))
            }
        } else {
            Log.d("FinStoreImpl", "applet exist")
            callback.onSuccess("")
        }
    }

    override fun startDecryptedApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?, showSplash: Boolean,
        showMiniProgramRestartButton: Boolean,
        schemes: Array<String>?, hideMiniProgramCloseButton: Boolean) {
        // Dispatches on the decrypted type. Example: "review" keeps the sequence, or -1 when it is
        // missing, while "release" passes sequence = null. Both go through startApplet with
        // versionCode = null.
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
            // "temporary" and "remoteDebug" share one path.
            startTemporaryApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
        } else if (appType == "development") {
            startDevelopmentApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
        } else if (appType == "trial") {
            // isFromManager selects the router path, startManagedTrialApplet, over the local fetch
            // path, startTrialApplet.
            if (startAppletDecryptInfo.isFromManager) {
                startManagedTrialApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
            } else {
                startTrialApplet(context, startAppletDecryptInfo, fromAppId, showSplash, showMiniProgramRestartButton, schemes, hideMiniProgramCloseButton)
            }
        } else {
            // Any other type, including an empty one, fails with 10001.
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
        // Taken before the gates, as in the other router-based starts.
        val startAppletTime = System.currentTimeMillis()

        // The appId is passed as the codeId argument, so a blank appId fails the last gate with
        // 15016 and the appIdIsEmpty message.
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
     * The info's startTime is set before the gates, so it is written even when the start is
     * refused. The gates run with type "trial", whatever the info's own type.
     */
    override fun openApplet(context: Context, finAppInfo: FinAppInfo, showSplash: Boolean, showMiniProgramRestartButton: Boolean) {
        val appId = finAppInfo.appId.orEmpty()
        val codeId = finAppInfo.codeId.orEmpty()
        val seq = finAppInfo.sequence.orElse(-1)
        finAppInfo.startTime = System.currentTimeMillis()

        if (!checkStartAllowed(context, appId, codeId, seq, "trial", StringIds.codeIdIsEmpty)) {
            return
        }

        // showSplash is passed as isSingleTask and showMiniProgramRestartButton as
        // isSingleProcess.
        FinAppAIDLRouter.startApplet(
            context = context,
            finAppInfo = finAppInfo,
            isSingleTask = showSplash,
            isSingleProcess = showMiniProgramRestartButton
        )

        commonReporter.reportIfChanged()
    }

    /**
     * Framework form of preloadApplet: it does no database check, reports 12000 for a missing
     * file, and otherwise unzips into cacheDir/offline/ with the same MD5-based naming.
     */
    override fun fetchAppletInfo(context: Context, offlineLibraryPath: String, callback: FinCallback<String>) {
        val file = File(offlineLibraryPath)
        if (!file.exists()) {
            Log.e("FinStoreImpl","preloadFramework zip path don't exist")
            callback.onError(12000, "")
        } else {
            val unzipCacheFilePath = context.cacheDir.absolutePath + "/offline/" + FileUtil.getMd5(file).replace(".", "_")
            Log.d("FinStoreImpl","preloadFramework," + offlineLibraryPath + "," + unzipCacheFilePath)
            // The third argument is built with UrlUtils.encode from "miniprogramframework".
            // FrameworkPreloadCallback receives this store, the directory and the caller's
            // callback.
            unzip(offlineLibraryPath, unzipCacheFilePath, UrlUtils.encode("miniprogramframework"),
                    callback = FrameworkPreloadCallback(this, unzipCacheFilePath, callback))
        }
    }



    /**
     * Adapts fetchAppletByCode's ApiError callback to AppletLoadErrorHandler.
     */
    private class ErrorReporter(private val handler: AppletLoadErrorHandler, private val context: Context) : (ApiError) -> Unit {

        override fun invoke(p1: ApiError): Unit {
            showApiError(p1)
        }

        private fun showApiError(error: ApiError) {
            // Every ApiError maps to code 11000, with its title and message resolved through the
            // context, and the last argument set to true.
            handler.invoke(11_000, error.getErrorTitle(context), error.getErrorMsg(context), true)
        }
    }


    /**
     * Success handler for the trial fetch: copies the fetched applet onto the prepared FinAppInfo
     * and opens the type-info activity with it. flag1 and flag2 are passed on unchanged to
     * FinAppletTypeInfoActivity.start.
     */
    private class AppInfoLauncher(
        private val appId: Ref.ObjectRef<String>,
        private val codeId: String,
        private val context: Context,
        private val info: FinAppInfo,
        private val flag1: Boolean,
        private val flag2: Boolean,
    ) : (FinApplet) -> Unit {

        override fun invoke(p1: FinApplet) {
            applyAppletResult(p1)
        }

        private fun applyAppletResult(result: FinApplet) {

            // Writes into the shared Ref, with the current id given to orDefaultText as the
            // fallback, so AppletLoadErrorHandler can read the updated id.
            appId.element = result.id.orDefaultText(appId.element)

            info.appId = appId.element
            // The result's codeId is used, with the codeId from the QR code given to orDefaultText
            // as the fallback.
            info.codeId = result.codeId.orDefaultText(codeId)
            info.userId = result.developer
            info.developerStatus = result.developerStatus
            info.appAvatar = result.icon
            info.appDescription = result.description
            info.appTitle = result.name
            info.appThumbnail = result.thumbnail
            info.appVersion = result.version
            info.appVersionDescription = result.versionDescription
            info.sequence = result.sequence
            info.isDalnoDex = result.inGrayRelease
            info.groupId = result.groupId
            info.groupName = result.groupName
            info.info = result.info
            info.frameworkVersion = result.frameworkVersion
            info.url = result.url
            info.createdBy = result.createdBy
            info.createdTime = result.createdTime
            info.md5 = result.fileMd5
            info.packages = result.packages
            info.wechatLoginInfo = result.wechatLoginInfo
            info.appTag = result.appTag
            info.privacySettingType = result.privacySettingType
            info.appRuntimeDomain = result.appRuntimeDomain

            // The mapping is sent with the constructor codeId, not the possibly replaced
            // info.codeId.
            FinAppClient.finAppManager?.updateAppletId(codeId, appId.element)
            // The second start passes the filled info, after the first start in startTrialApplet.
            FinAppletTypeInfoActivity.start(context, info, flag1, flag2)
        }
    }


    /**
     * Completion for a single-archive download in checkAppletUpdate: it saves through the updater
     * and reports to the checkAppletUpdate callback once.
     */
    private class AppletDownloadCallback(
        private val appletId: String,
        private val updater: AppletUpdateCallback,
        private val callback: (AppletDownLoadInfo) -> Unit,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet onSuccess $appletId")
            // The save comes before the report, so a caller that reads the database after the
            // report sees the new row.
            updater.saveUpdatedApplet(result.absolutePath)
            callback(AppletDownLoadInfo(appletId, true, true))
        }

        override fun onError(i: Int, error: String) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet $appletId, $i, $error")
            // Errors are not saved; the local copy, if there was one, stays as it was.
            callback(AppletDownLoadInfo(appletId, false, true))
        }

        override fun onProgress(i: Int, error: String) {
        }

    }


    /**
     * Merges a downloaded server record into storage. Inner so that it can call saveReleaseApplet
     * on the enclosing store.
     */
    private inner class AppletUpdateCallback(
        private val existing: FinApplet?,
        private val newApplet: FinApplet,
        private val appletId: String,
    ) : (String) -> Unit {

        override fun invoke(p1: String) {
            saveUpdatedApplet(p1)
        }

        /**
         * A new applet is saved as it came from the server, with the path and a fresh
         * timeLastUsed. An existing row keeps its object and takes the server's fields, then is
         * saved.
         */
        fun saveUpdatedApplet(path: String?) {
            if (existing == null) {
                newApplet.timeLastUsed = System.currentTimeMillis()
                newApplet.path = path
                saveReleaseApplet(newApplet)
            } else {
                // appletId is written back so the saved row keeps the id that was checked.
                existing.id = appletId
                existing.description = newApplet.description
                existing.appletType = newApplet.appletType
                existing.developer = newApplet.developer
                existing.developerStatus = newApplet.developerStatus
                existing.icon = newApplet.icon
                existing.info = newApplet.info
                existing.name = newApplet.name
                existing.thumbnail = newApplet.thumbnail
                existing.timeLastUsed = newApplet.timeLastUsed
                existing.url = newApplet.url
                // This assignment comes after the copy from newApplet, so the saved value is the
                // current time.
                existing.timeLastUsed = System.currentTimeMillis()
                existing.version = newApplet.version
                existing.versionDescription = newApplet.versionDescription
                existing.sequence = newApplet.sequence
                // A null server MD5 is stored as "", which matches the (fileMd5 ?: "") comparison
                // in the staleness checks.
                existing.fileMd5 = newApplet.fileMd5 ?: ""
                existing.apiUrl = newApplet.apiUrl
                existing.frameworkVersion = newApplet.frameworkVersion
                existing.inGrayRelease = newApplet.inGrayRelease
                // A null path, from the multi-package call, replaces any earlier path.
                existing.path = path
                existing.isNeedCrt = newApplet.isNeedCrt
                existing.packages = newApplet.packages
                existing.createdBy = newApplet.createdBy
                existing.createdTime = newApplet.createdTime
                existing.wechatLoginInfo = newApplet.wechatLoginInfo
                existing.appTag = newApplet.appTag
                existing.privacySettingType = newApplet.privacySettingType
                existing.appRuntimeDomain = newApplet.appRuntimeDomain
                saveReleaseApplet(existing)
            }
        }

    }

    /**
     * Turns a batch version reply into one AppletDownLoadInfo per applet and reports the whole
     * list to callback once. It reports 9997 when the reply has no applets.
     */
    private inner class DalnoDexHandler(
        private val appId: String,
        private val codeId: String,
        private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    ) : (GrayAppletVersionBatchResp?) -> Unit {

        override fun invoke(p1: GrayAppletVersionBatchResp?) {
            onBatchResponse(p1)
        }

        private fun onBatchResponse(resp: GrayAppletVersionBatchResp?) {

            // All the work, including the blocking latch wait, runs inside the block passed to
            // UiThreadUtils.doAsync.
            UiThreadUtils.doAsync(this@FinStoreImpl) {
                // Each item is converted with the database, appId and codeId, and hashcode is
                // cleared on the result.
                val apps = resp?.succDataList?.map {
                    it.toFinApplet(database.appletStore, appId, codeId)
                        .apply { hashcode = null }
                }

                // A null reply, a null succDataList and an empty list all end here.
                if (apps.isNullOrEmpty()) {
                    FinAppTrace.d("FinStoreImpl", "can not find any finApplet")
                    callback.onError(9997, "can not find any finApplet")
                    return@doAsync
                }

                val awaitTimeout = 30L
                // Synchronized because results may be added from download callbacks while other
                // callbacks run.
                val infoList = Collections.synchronizedList(mutableListOf<AppletDownLoadInfo>())
                val latch = CountDownLatch(apps.size)
                apps.forEach {
                    // Each applet counts the latch down exactly once: at once when no framework
                    // version can be found, otherwise when checkAppletUpdate reports.
                    ensureFrameworkVersion(it) { app ->
                        val frameworkVersion = app.frameworkVersion
                        if (frameworkVersion.isNullOrEmpty()) {
                            infoList.add(AppletDownLoadInfo(app.id, false, true))
                            latch.countDown()
                        } else {
                            // The same 30-second limit is passed on as the per-applet package
                            // wait.
                            checkAppletUpdate(it, awaitTimeout) {
                                infoList.add(it)
                                latch.countDown()
                            }
                        }
                    }
                }
                // Reports whatever has been collected once all checks finish or the timeout passes
                latch.await(awaitTimeout, TimeUnit.SECONDS)
                callback.onSuccess(infoList)
            }
        }
    }

    /**
     * Plain-path reply handler for downloadApplets: success passes the data to DalnoDexHandler,
     * and any HTTP or transport failure reports 9999.
     */
    private class DalnoDexCallback(
        private val handler: DalnoDexHandler,
        private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    ) : Callback<ApiResponse<GrayAppletVersionBatchResp>> {

        override fun onFailure(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
            FinAppTrace.e("FinStoreImpl", t.localizedMessage)
            callback.onError(9999, t.localizedMessage)
        }

        override fun onResponse(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, response: Response<ApiResponse<GrayAppletVersionBatchResp>>) {
            if (response.isSuccessful) {
                // resp.data may be null; DalnoDexHandler then reports 9997.
                val resp = response.body() as ApiResponse<GrayAppletVersionBatchResp>
                handler.invoke(resp.data)
            } else {
                FinAppTrace.d("RestUtil", "response is not successful:$response")
                val errorBody = response.errorBody()
                var errorString = errorBody?.string()
                // A non-blank parsed error replaces the raw body text; a blank one keeps it.
                getResponseError(errorString)?.error?.let {
                    errorString = it.ifBlank { errorString }
                }
                val t = Throwable(errorString)
                FinAppTrace.e("FinStoreImpl", t.localizedMessage)
                callback.onError(9999, t.localizedMessage)
            }
        }
    }

    /**
     * Log-only result for a background package download: it has no latch and no flag, so nothing
     * depends on these outcomes.
     */
    private class SubpackageIntervalCallback(
        private val pkg: Package,
        private val appId: String,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadSubpackage onSuccess $appId, $pkg")
        }

        override fun onError(i: Int, s: String?) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadSubpackage onError $appId, $pkg, $i, $s")
        }

        override fun onProgress(i: Int, s: String?) {
        }

    }

    /**
     * Single-archive result for the background refresh: success saves through
     * IntervalAppletUpdater; errors are only logged.
     */
    private class IntervalDownloadCallback(
        private val appletId: String,
        private val updater: IntervalAppletUpdater,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet onSuccess $appletId")
            updater.saveIntervalApplet(result.absolutePath)
        }

        override fun onError(i: Int, error: String) {
            FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet $appletId, $i, $error")
        }

        override fun onProgress(i: Int, error: String) {
        }

    }

    /**
     * Variant of AppletUpdateCallback for the background refresh: when FrameworkInfo is given, its
     * version replaces the saved frameworkVersion.
     */
    private inner class IntervalAppletUpdater(
        private val existing: FinApplet?,
        private val info: FrameworkInfo?,
        private val newApplet: FinApplet,
        private val appletId: String,
    ) : (String) -> Unit {

        override fun invoke(p1: String) {
            saveIntervalApplet(p1)
        }

        fun saveIntervalApplet(path: String?) {
            if (existing == null) {
                // With no local copy and no info, the server record's own frameworkVersion is
                // kept; checkIntervalUpdate returns earlier for that case.
                info?.let {
                    newApplet.frameworkVersion = it.version
                }
                newApplet.timeLastUsed = System.currentTimeMillis()
                newApplet.path = path
                saveReleaseApplet(newApplet)
            } else {
                existing.id = appletId
                existing.description = newApplet.description
                existing.appletType = newApplet.appletType
                existing.developer = newApplet.developer
                existing.developerStatus = newApplet.developerStatus
                existing.icon = newApplet.icon
                existing.info = newApplet.info
                existing.name = newApplet.name
                existing.thumbnail = newApplet.thumbnail
                existing.timeLastUsed = newApplet.timeLastUsed
                existing.url = newApplet.url
                existing.timeLastUsed = System.currentTimeMillis()
                existing.version = newApplet.version
                existing.versionDescription = newApplet.versionDescription
                existing.sequence = newApplet.sequence
                existing.fileMd5 = newApplet.fileMd5 ?: ""
                existing.apiUrl = newApplet.apiUrl
                // When info is null, the existing row keeps its own frameworkVersion rather than
                // taking the server's.
                info?.let {
                    existing.frameworkVersion = it.version
                }
                existing.inGrayRelease = newApplet.inGrayRelease
                existing.path = path
                existing.isNeedCrt = newApplet.isNeedCrt
                existing.packages = newApplet.packages
                existing.createdBy = newApplet.createdBy
                existing.createdTime = newApplet.createdTime
                existing.wechatLoginInfo = newApplet.wechatLoginInfo
                existing.appTag = newApplet.appTag
                existing.privacySettingType = newApplet.privacySettingType
                existing.appRuntimeDomain = newApplet.appRuntimeDomain
                saveReleaseApplet(existing)
            }
        }

    }

    /**
     * Package result for checkAppletUpdate. Every outcome counts the shared latch down once, so
     * the wait ends as soon as all packages have answered.
     */
    private class SubpackageUpdateCallback(
        private val pkg: Package,
        private val appId: String,
        private val latch: CountDownLatch,
        private val failed: Ref.BooleanRef,
    ) : FinCallback<File> {

        override fun onSuccess(result: File) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onSuccess $appId, $pkg")
            latch.countDown()
        }

        override fun onError(i: Int, s: String?) {
            FinAppTrace.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onError $appId, $pkg, $i, $s")
            // The flag is set before the count-down, so a wait released by this call already sees
            // the failure.
            failed.element = true
            latch.countDown()
        }

        override fun onProgress(i: Int, s: String?) {
        }

    }

    companion object {
    }
}
