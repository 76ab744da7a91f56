/*
 * Launches an applet inside the home activity and keeps per-organisation domain certificates and
 * privacy settings in step with the applet store. Loaders and framework managers are built lazily
 * from the shared application and configs, while stores are looked up through StoreProvider on
 * each access. The launch methods first give the container the new app info and then hand control
 * to the loading page. loadSubpackage chooses which package archive to download for the requested
 * page. Certificates move in a loop: fetchDomainCrts submits the stored ones and merges the
 * decoded reply into the store, then syncDomainCrts gives the container decoded copies keyed by
 * bare host.
 */
package app.applet.home

import android.app.Application
import applet.store.api.createAppletStoreApi
import app.display.StringUtils
import app.applet.event.AppletEventCallback
import app.framework.FrameworkManager
import app.framework.FrameworkManager2
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResult
import app.store3.StoreProvider
import app.store.AppletInfoLoader
import app.store.SyncManager
import app.util.UrlUtils
import applet.state.AbsFinAppletState
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import java.io.File

/**
 * Abstract base controller. Its lifecycle comes from AbsFinAppletState, and the event callback is
 * shared by both framework managers.
 */
@Suppress("HasPlatformType")
internal abstract class AppletHomeController(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    val finAppletEventCallback: AppletEventCallback
) : AbsFinAppletState(activity) {

    /**
     * Lazy, so activity.application is read at first use rather than while the controller is being
     * constructed.
     */
    private val application: Application by lazy { activity.application }

    /**
     * Built once, on first access, from finAppConfig and finStoreConfig as they stand at that
     * moment; later config changes do not reach it.
     */
    internal val finAppInfoManager: AppletInfoLoader by lazy {
        AppletInfoLoader(application, finAppConfig, finStoreConfig)
    }

    internal val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    internal val frameworkManagerSync: FrameworkManager2 by lazy {
        FrameworkManager2(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    /**
     * Resolved through getOrCreate on every access, so the controller holds no provider reference
     * of its own.
     */
    val storeProvider: StoreProvider
        get() = StoreProvider.getOrCreate(activity.application)

    val appletStore
        get() = storeProvider.appletStore

    /**
     * The package downloads in loadSubpackage go through this cache.
     */
    val appletRepository
        get() = engine.appletCache

    /**
     * A whole applet (one archive, no packages) is unzipped into its source directory first
     * (SyncManager), then the launch goes on.
     */
    open fun openApplet(finAppInfo: FinAppInfo) {
        // The container gets the new info before the sync starts. A successful sync lets the
        // loading page proceed, and an error shows the message as both title and body, or empty
        // when it is null.
        finAppletContainer.updateAppInfo(finAppInfo)
        SyncManager().startSync(activity, finAppInfo, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) = loadingPage.proceedWith(false)

            override fun onError(code: Int, error: String?) = showFailure(error.orEmpty(), error.orEmpty())
        })
    }

    fun openAppletDefault(finAppInfo: FinAppInfo) {
        openAppletThen(finAppInfo) {
            loadingPage.proceed()
        }
    }

    fun openAppletQuietly(finAppInfo: FinAppInfo) {
        openAppletThen(finAppInfo) {
            loadingPage.proceedWithFlags(false, false)
        }
    }

    /**
     * If this is called on the UI thread, runOnUiThread runs the block at once, so refresh and
     * reset happen before action. From another thread the block is queued and action may run
     * first.
     */
    fun openAppletThen(finAppInfo: FinAppInfo, action: () -> Unit) {
        finAppletContainer.updateAppInfo(finAppInfo)
        activity.runOnUiThread {
            finAppletContainer.refreshUi()
            finAppletContainer.reset()
        }
        action()
    }

    /**
     * Open so subclasses can replace how failures are shown; it always passes false to the loading
     * page.
     */
    open fun showFailure(title: String, message: String) {
        loadingPage.showFailure(false, title, message)
    }

    fun showNotice(title: String, message: String) {
        loadingPage.showNotice(false, title, message)
    }

    fun saveApplet(applet: FinApplet) {
        appletStore.save(applet)
    }

    /**
     * Only an applet whose appletType is exactly "release" is saved and recorded as used for the
     * current userId. Any other type is silently ignored.
     */
    fun setupReleaseApplet(applet: FinApplet) {
        if (applet.appletType == "release") {
            appletStore.save(applet)
            storeProvider.usedAppletStore.recordUsage(applet, finAppConfig.userId)
        }
    }

    fun loadSubpackage(
        finApplet: FinApplet,
        params: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {
        // The main package is the first entry named "__APP__"; null entries in the list are
        // skipped by the safe calls.
        val packages = finApplet.packages
        val mainPackage = packages?.firstOrNull {
            it?.name == "__APP__"
        }
        val download: (FinApplet, Package, FinCallback<File>) -> Unit = { applet, pack, callback ->
            appletRepository.downloadAppletPackage(applet, pack, callback)
        }
        // Only the leading slash is removed before page-name extraction. A null params or pageURL
        // leaves pageName null, so no subpackage search happens.
        val path = params?.pageURL?.removePrefix("/")
        val pageName = if (path != null) StringUtils.getPageName(path) else null
        // Picks the first package that has any page whose page name equals the requested one. A
        // blank page name skips the search entirely.
        val targetPackage =
            if (!pageName.isNullOrBlank()) packages?.find { subpackage -> subpackage?.pages?.any { page -> StringUtils.getPageName(page) == pageName } == true } else null
        // With no matching package, the main package is downloaded instead. If neither exists, the
        // caller gets error 11004 and nothing is downloaded.
        if (targetPackage == null) {
            if (mainPackage == null) {
                callback.onError(11004, "No subpackage found")
            } else {
                download.invoke(finApplet, mainPackage, callback)
            }
            return
        }
        // An independent subpackage is downloaded alone, without the main package.
        if (targetPackage.independent == true) {
            download.invoke(finApplet, targetPackage, callback)
            return
        }
        // Without a main package, a dependent target is downloaded by itself.
        if (mainPackage == null) {
            download.invoke(finApplet, targetPackage, callback)
            return
        }
        // A dependent subpackage is fetched after the main package, whatever the main package's outcome
        download.invoke(finApplet, mainPackage, object : FinSimpleCallback<File>() {
            // The main package's file or error never reaches the caller; only the target download
            // reports through callback.
            override fun onError(statusCode: Int, error: String?) {
                download.invoke(finApplet, targetPackage, callback)
            }

            override fun onSuccess(result: File) {
                download.invoke(finApplet, targetPackage, callback)
            }
        })
    }

    // Reduces stored domains to bare hosts, decodes their certificates and hands them to the container
    @Suppress("SpellCheckingInspection")
    private fun syncDomainCrts(organId: String) {
        // Edits are made on deepCopy results, not on the records returned by getAll.
        val mFinoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val dataList =
            storeProvider.getDomainStore(organId).getAll()?.map { r ->
                r.deepCopy().also {
                    it.domain =
                        (it.domain
                            ?: "").removePrefix("http://").removePrefix("https://")
                            .substringBefore("/").substringBefore(":").substringBefore("：")
                    (it.crt ?: "").let { crt ->
                        val crtDecodeResult =
                            mFinoLicenseService.decodeKey(crt, crt.length)
                        // decodeKey is tried first, and decodeKeyBySMx is used when that result is
                        // null or blank.
                        it.crt = if (crtDecodeResult.isNullOrBlank()) {
                            mFinoLicenseService.decodeKeyBySMx(crt, crt.length)
                        } else {
                            crtDecodeResult
                        }
                    }
                }
            }.orEmpty()
        FinAppTrace.d("DownloadState", "syncDomainCrts \r\n $dataList")
        // A null store list becomes an empty list, so the container is still updated for this
        // organId.
        finAppletContainer.setDomainCrts(organId, dataList)
    }

    /**
     * Does nothing when the store is null or empty. Otherwise it clears the rows and re-syncs the
     * container from the cleared store.
     */
    fun clearDomainCrts(organId: String) {
        val domainCrtDao = storeProvider.getDomainStore(organId)
        val domainCrtsList = domainCrtDao.getAll()
        FinAppTrace.d("DownloadState", "clearDomainCrts $domainCrtsList")
        if (domainCrtsList.isNullOrEmpty()) {
            return
        }
        domainCrtDao.clear()
        syncDomainCrts(organId)
    }

    /**
     * The applet's privacy settings from the store, kept for the scope dialog's privacy notice;
     * a failure keeps what was stored.
     */
    fun fetchPrivacySetting(appId: String) {
        // finStoreConfig is sent as JSON. A failure is only logged, and a null body or data leaves
        // the stored setting as it was.
        createAppletStoreApi().getAppletPrivacy(gSon.toJson(finStoreConfig), appId)
            .enqueue(object : HttpCallback<ApiResponse<PrivacySetting>> {
                override fun onFailure(call: HttpCall<ApiResponse<PrivacySetting>>, t: Throwable) {
                    FinAppTrace.e("DownloadState", "getAppletPrivacy ${t.localizedMessage}")
                }

                override fun onResponse(call: HttpCall<ApiResponse<PrivacySetting>>,
                                        response: HttpResult<ApiResponse<PrivacySetting>>) {
                    response.body()?.data?.let { storeProvider.privacySettingStore.save(it) }
                }
            })
    }

    @Suppress("SpellCheckingInspection")
    fun fetchDomainCrts(organId: String) {
        val domainCrtDao = storeProvider.getDomainStore(organId)
        val domainCrtsList = domainCrtDao.getAll()
        // Keyed by domain, with a null domain becoming an empty key. If domains repeat,
        // associateBy keeps the last record. Each certificate is URL-encoded, and a null encoding
        // becomes empty.
        val domainCrts =
            domainCrtsList?.associateBy(
                { r -> r.domain.orEmpty() },
                { r ->
                    ValidateDomainCrtValue(
                        UrlUtils.encode(
                            r.crt
                        ).orEmpty(), r.expired
                    )
                }) as Map<String, ValidateDomainCrtValue>?
        FinAppTrace.d("DownloadState", "getDomainCrts \r\n $domainCrts")
        createAppletStoreApi()
            .submitDomainCrt(
                gSon.toJson(finStoreConfig),
                DomainCrtReq(
                    organId,
                    domainCrts
                ).also {
                    // The request is signed with sdkSecret and cryptType before it is sent.
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            ).enqueue(object : HttpCallback<ApiResponse<String>> {
                override fun onFailure(call: HttpCall<ApiResponse<String>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(
                        "DownloadState",
                        "getDomainCrts ${t.localizedMessage}"
                    )
                }

                override fun onResponse(
                    call: HttpCall<ApiResponse<String>>,
                    response: HttpResult<ApiResponse<String>>
                ) {
                    // Only a successful response with a non-blank data string is decoded; anything
                    // else leaves the store untouched.
                    if (response.isSuccessful()) {
                        val validateReq = response.body() as ApiResponse<String>
                        FinAppTrace.d("DownloadState", "getDomainCrts \r\n $validateReq")
                        val data2 = validateReq.data
                        if (!data2.isNullOrBlank()) {
                            val cipher: String = data2
                            val cp = cipher.length
                            val mFinoLicenseService =
                                FinoChatSDKCoreClient.getInstance()
                                    .finoLicenseService()
                            // This reverses the order used in syncDomainCrts: decodeKeyBySMx
                            // first, then decodeKey when that result is blank.
                            val crtDecodeResult =
                                mFinoLicenseService.decodeKeyBySMx(
                                    cipher,
                                    cp
                                )
                            val crt = if (crtDecodeResult.isNullOrBlank()) {
                                mFinoLicenseService.decodeKey(cipher, cp)
                            } else {
                                crtDecodeResult
                            }
                            if (!crt.isNullOrBlank()) {
                                // If the JSON cannot be parsed, the stack trace is printed and
                                // domainCrtList becomes null, so the store and container stay as
                                // they were.
                                val domainCrtList = try {
                                    gSon.fromJson(
                                        crt,
                                        DomainCrtListResp::class.java
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                                if (domainCrtList != null) {
                                    // Missing fields become an empty domain, an empty certificate
                                    // and expired = false.
                                    domainCrtList.domains?.map {
                                        DomainCrt(
                                            organId,
                                            it.domain.orEmpty(),
                                            it.crt.orEmpty(),
                                            it.expired ?: false
                                        )
                                    }?.forEach {
                                        // An entry with a blank certificate removes that domain's
                                        // row, and any other entry is added. After all entries are
                                        // applied, the container is re-synced once.
                                        if (it.crt.isNullOrBlank()) {
                                            domainCrtDao.removeById(it.domain)
                                        } else {
                                            domainCrtDao.add(it)
                                        }
                                    }
                                    syncDomainCrts(organId)
                                }
                            }
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:${response}")
                        // The logged message is the parsed error field when it is present and
                        // non-blank, and the raw error body otherwise.
                        val errorResp = response.errorBody()?.string()
                        FinAppTrace.e(
                            "DownloadState",
                            "getDomainCrts ${
                                Throwable(
                                    errorResp.getResponseError()?.error?.ifBlank { errorResp }
                                        ?: errorResp).localizedMessage
                            }"
                        )
                    }
                }
            })
    }

    fun updateAppletId(codeId: String, appId: String) {
        // Runs through the activity's AIDL server bridge. Exceptions from the remote call are
        // printed and swallowed, and the block returns null.
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                it.updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    companion object
}
