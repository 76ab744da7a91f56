package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import app.ids.StringIds
import app.store2.AppletStore
import app.store2.StoreRegistry
import app.store3.StoreProvider
import app.util.StorageUtil
import applet.store.api.createAppletStoreApi
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts applets through the stores of [StoreRegistry] and keeps the records of the applets used
 * in this main process. A start's callback hears the outcome when the applet process reports it:
 * onSuccess(appId) when the applet's first page is shown, onError when the start fails.
 */
class FinAppManager internal constructor(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val storeRegistry: StoreRegistry
) {

    /**
     * Host callbacks of the starts in progress, by appId; by codeId until the store has resolved
     * the appId (see [updateAppletId]).
     */
    private val startCallbacks = ConcurrentHashMap<String, FinCallback<in String>>()

    private val database: StoreProvider
        get() = StoreProvider.getOrCreate(application)

    private val userId: String
        get() = finAppConfig.userId ?: ""

    /**
     * The store at apiServer; the first store when apiServer is null or blank.
     */
    private fun findStore(apiServer: String?): AppletStore? {
        return if (apiServer.isNullOrBlank()) {
            storeRegistry.stores.firstOrNull()
        } else {
            storeRegistry.findByApiServer(apiServer)
        }
    }

    private fun noStore(apiServer: String?): String {
        return "No applet store is configured for apiServer \"${apiServer.orEmpty()}\""
    }

    private fun registerCallback(key: String, callback: FinCallback<in String>?) {
        if (callback != null) {
            startCallbacks[key] = callback
        }
    }

    /**
     * Each store checks its last used applets for updates, at most once a day and on Wi-Fi only.
     */
    internal fun checkForUpdates() {
        storeRegistry.stores.forEach { it.release() }
    }

    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null) {
        when (request) {
            is LocalFinAppletRequest -> startLocalApplet(context, request, callback)
            is IFinAppletRequest.FromAppId -> startAppletById(context, request, callback)
            is IFinAppletRequest.FromQrCode -> startEncryptedApplet(context, request.qrCode, request, callback)
            is IFinAppletRequest.FromDecrypt -> startEncryptedApplet(context, request.info, request, callback)
        }
    }

    private fun startAppletById(context: Context, request: IFinAppletRequest.FromAppId, callback: FinCallback<String>?) {
        val appId = request.appId
        val store = findStore(request.apiServer)
        if (store == null) {
            callback?.onError(ERROR_NO_STORE, noStore(request.apiServer))
            return
        }
        registerCallback(appId, callback)
        val start = {
            // The store's versionCode slot carries fromAppId, and its showSplash and
            // showMiniProgramRestartButton slots the task and process flags.
            store.startApplet(
                context,
                appId,
                request.getAppType() ?: "release",
                request.getSequence(),
                request.getStartParams(),
                request.getFromAppId(),
                null,
                false,
                request.isSingleTask(),
                request.isSingleProcess(),
                null,
                false
            )
        }
        val offlineLibraryPath = request.getOfflineLibraryPath()
        val offlineAppletPath = request.getOfflineAppletPath()
        if (offlineLibraryPath == null || offlineAppletPath == null) {
            start()
            return
        }
        // The offline framework goes in first; its version is where the applet zip is installed.
        installOffline(context, store, appId, offlineLibraryPath, offlineAppletPath) { start() }
    }

    /**
     * Installs an offline framework zip, then, if given, the applet zip under that framework
     * version, and runs then with the framework version; a failure is reported for appId.
     */
    private fun installOffline(
        context: Context,
        store: AppletStore,
        appId: String,
        frameworkPath: String,
        appletPath: String?,
        then: (String?) -> Unit
    ) {
        store.fetchAppletInfo(context, frameworkPath, object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String?) {
                if (appletPath == null) {
                    then(result)
                    return
                }
                store.preloadApplet(context, appId, result.orEmpty(), appletPath, object : FinSimpleCallback<String>() {
                    override fun onSuccess(result2: String?) {
                        then(result)
                    }

                    override fun onError(code: Int, error: String?) {
                        onAppletLoadFail(appId, code, error)
                    }
                })
            }

            override fun onError(code: Int, error: String?) {
                onAppletLoadFail(appId, code, error)
            }
        })
    }

    /**
     * The encrypted launch info of an applet QR code is decoded by the licence service of the
     * core SDK into a [StartAppletDecryptInfo]; null when it cannot be.
     */
    private fun decryptStartInfo(info: String): StartAppletDecryptInfo? {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        var plain = licenseService.decodeKey(info, info.length)
        if (plain.isNullOrBlank()) {
            plain = licenseService.decodeKeyBySMx(info, info.length)
        }
        if (plain.isNullOrBlank()) {
            return null
        }
        return try {
            gSon.fromJson(plain, StartAppletDecryptInfo::class.java)
        } catch (e: JsonSyntaxException) {
            FinAppTrace.e(TAG, "invalid start info: ${e.message}")
            null
        }
    }

    /**
     * A QR code's text is the encrypted launch info itself, so both start the same way.
     */
    private fun startEncryptedApplet(context: Context, info: String, request: IFinAppletRequest, callback: FinCallback<String>?) {
        val decryptInfo = decryptStartInfo(info)
        if (decryptInfo == null) {
            callback?.onError(ERROR_DECRYPT, application.getString(StringIds.dataDecryptFailure))
            return
        }
        val store = findStore(null)
        if (store == null) {
            callback?.onError(ERROR_NO_STORE, noStore(null))
            return
        }
        registerCallback(decryptInfo.appId.orEmpty().ifBlank { decryptInfo.codeId.orEmpty() }, callback)
        store.startDecryptedApplet(
            context,
            decryptInfo,
            request.getFromAppId(),
            request.isSingleTask(),
            request.isSingleProcess(),
            null,
            false
        )
    }

    /**
     * Starts from encrypted launch info handed over by an applet process. isFromManager and appId
     * stand in for what the info does not say itself.
     */
    fun startApplet(
        context: Context,
        request: StartAppletDecryptRequest,
        isFromManager: Boolean,
        fromAppId: String?,
        appId: String,
        singleTask: Boolean,
        singleProcess: Boolean
    ) {
        val decryptInfo = decryptStartInfo(request.info)
        if (decryptInfo == null) {
            FinAppTrace.e(TAG, "startApplet $appId: the start info could not be decrypted")
            return
        }
        val store = findStore(null)
        if (store == null) {
            FinAppTrace.e(TAG, "startApplet $appId: ${noStore(null)}")
            return
        }
        if (decryptInfo.appId.isNullOrBlank()) {
            decryptInfo.appId = appId
        }
        decryptInfo.isFromManager = isFromManager
        store.startDecryptedApplet(
            context,
            decryptInfo,
            fromAppId,
            singleTask,
            singleProcess,
            null,
            false
        )
    }

    private fun startLocalApplet(context: Context, request: LocalFinAppletRequest, callback: FinCallback<String>?) {
        val finAppInfo = FinAppInfo().apply {
            appId = request.appId
            appVersion = request.appVersion
            md5 = request.appMd5
            appType = request.getAppType()
            startParams = request.getStartParams()
            fromAppId = request.getFromAppId()
        }
        startLocalApplet(
            context,
            finAppInfo,
            request.getAppRuntimeDomain(),
            request.getPackages(),
            request.frameworkPath,
            request.isFrameworkUseCache(),
            request.getAppletPath(),
            request.getAppletPassword(),
            request.getAvatarBitmap(),
            request.getExtApiWhiteList(),
            request.isSingleTask(),
            request.isSingleProcess(),
            callback
        )
    }

    /**
     * Installs the framework zip at frameworkPath and, when given, the applet zip at appletPath
     * into the first store, then opens the applet through that store's start checks. The API
     * whitelist is registered for the applet's appId with the extension API manager.
     *
     * The store installs zips with its own password and keeps an installed framework of the same
     * version, so appletPassword and frameworkUseCache are not read; the avatar has no place in
     * the applet's info and is not passed on, the domain goes with it to the domain checker.
     */
    fun startLocalApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        domain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        avatarBitmap: Bitmap?,
        extApiWhiteList: List<String>?,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: FinCallback<in String>?
    ) {
        val appId = finAppInfo.appId.orEmpty()
        val store = findStore(finAppInfo.finStoreConfig?.apiServer)
        if (store == null) {
            callback?.onError(ERROR_NO_STORE, noStore(finAppInfo.finStoreConfig?.apiServer))
            return
        }
        finAppInfo.finStoreConfig = store.storeConfig
        if (packages != null) {
            finAppInfo.packages = packages
        }
        if (appletPath != null) {
            finAppInfo.appPath = appletPath
        }
        finAppInfo.appRuntimeDomain = domain
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, extApiWhiteList)
        registerCallback(appId, callback)
        val open = {
            store.openApplet(context, finAppInfo, singleTask, singleProcess)
        }
        installOffline(context, store, appId, frameworkPath, appletPath) { frameworkVersion ->
            finAppInfo.frameworkVersion = frameworkVersion
            open()
        }
    }

    /**
     * Opens the applet described by appInfo, whose package the applet process takes from the
     * host's assets ("<appId>.zip"). isDebug and isOffline are not read: such an applet is always
     * loaded from the assets.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isDebug: Boolean, isOffline: Boolean, callback: FinCallback<*>?) {
        @Suppress("UNCHECKED_CAST")
        val startCallback = callback as FinCallback<String>?
        val store = findStore(appInfo.finStoreConfig?.apiServer)
        if (store == null) {
            startCallback?.onError(ERROR_NO_STORE, noStore(appInfo.finStoreConfig?.apiServer))
            return
        }
        if (appInfo.finStoreConfig == null) {
            appInfo.finStoreConfig = store.storeConfig
        }
        registerCallback(appInfo.appId.orEmpty(), startCallback)
        store.openApplet(context, appInfo, false, false)
    }

    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        val store = findStore(apiServer)
        if (store == null) {
            callback.onError(ERROR_NO_STORE, noStore(apiServer))
            return
        }
        store.downloadApplets(context, appIds, callback)
    }

    /**
     * The applets the configured user has used, least recently used first.
     */
    val usedApplets: List<FinApplet>
        get() {
            val userId = userId
            return database.usedAppletStore.getAll().orEmpty()
                .filter { it.userId.orEmpty() == userId }
                .mapNotNull { database.appletStore.load(it.id) }
        }

    fun getUsedApplet(appId: String): FinApplet? {
        val userId = userId
        val used = database.usedAppletStore.getAll().orEmpty().any {
            it.id == appId && it.userId.orEmpty() == userId
        }
        return if (used) database.appletStore.load(appId) else null
    }

    fun isUsedApplet(appId: String): Boolean {
        return getUsedApplet(appId) != null
    }

    /**
     * Drops the applet from the user's used applets and its stored record, so its next start
     * fetches it again.
     */
    fun removeUsedApplet(appId: String) {
        val userId = userId
        database.usedAppletStore.removeWhere { it.id == appId && it.userId.orEmpty() == userId }
        database.appletStore.remove(appId)
    }

    /**
     * Drops every stored applet record and every used-applet record.
     */
    fun clearApplets() {
        database.usedAppletStore.clear()
        database.appletStore.clearAll()
    }

    /**
     * The stored applet as a [FinAppInfo], with the config of the store it came from.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        val applet = database.appletStore.load(appId) ?: return null
        return FinAppInfo().apply {
            this.appId = applet.id
            appType = applet.appletType
            url = applet.url
            takeAppletRecord(applet)
            finStoreConfig = storeRegistry.stores.firstOrNull { it.storeConfig.apiServer == applet.apiUrl }?.storeConfig
        }
    }

    /**
     * The directory the stored applet's package is unzipped to.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val appInfo = getAppInfo(appId) ?: return null
        val storeName = appInfo.finStoreConfig?.storeName ?: return null
        return StorageUtil.getMiniAppSourceDir(context, storeName, appInfo.frameworkVersion, appId).absolutePath
    }

    /**
     * The directory of the applet's files for the configured user, in its store's directory:
     * "applet/data/<appId>/tmp/<userId>" for temporary files, ".../usr/<userId>" for the user's
     * data.
     */
    private fun getUserDir(context: Context, appId: String, name: String): File? {
        val appInfo = getAppInfo(appId) ?: return null
        val storeName = appInfo.finStoreConfig?.storeName ?: return null
        return File(StorageUtil.getStoreDir(context, storeName), "applet/data/$appId/$name/$userId")
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        return getUserDir(context, appId, "tmp")?.absolutePath
    }

    fun getAppletUserDataPath(context: Context, appId: String): String? {
        return getUserDir(context, appId, "usr")?.absolutePath
    }

    /**
     * Maps an applet file url to its file: "finfile://usr/<name>" to the user data directory,
     * "finfile://<name>" to the temporary directory. Null for other paths, for names that leave
     * their directory, and for applets not stored here.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String? {
        if (!filePath.startsWith(FIN_FILE_SCHEME)) {
            return null
        }
        val (dir, name) = if (filePath.startsWith(FIN_FILE_USER_PREFIX)) {
            getUserDir(context, appId, "usr") to filePath.removePrefix(FIN_FILE_USER_PREFIX)
        } else {
            getUserDir(context, appId, "tmp") to filePath.removePrefix(FIN_FILE_SCHEME)
        }
        if (dir == null || name.isBlank()) {
            return null
        }
        val file = File(dir, name).canonicalFile
        return if (file.path.startsWith(dir.canonicalPath + File.separator)) file.path else null
    }

    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo?>) {
        val store = findStore(apiServer)
        if (store == null) {
            callback.onError(ERROR_NO_STORE, noStore(apiServer))
            return
        }
        createAppletStoreApi().parseAppletInfoFromWXQrCode(gSon.toJson(store.storeConfig), qrCode)
            .enqueueData({ callback.onSuccess(it) }, { code, error -> callback.onError(code, error) })
    }

    fun searchApplets(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        val store = findStore(request.apiServer)
        if (store == null) {
            callback.onError(ERROR_NO_STORE, noStore(request.apiServer))
            return
        }
        createAppletStoreApi().searchApplets(gSon.toJson(store.storeConfig), request.text)
            .enqueueData({ callback.onSuccess(it) }, { code, error -> callback.onError(code, error) })
    }

    /**
     * An applet process reports that the applet failed to load; the start's callback hears it.
     */
    fun onAppletLoadFail(appId: String, code: Int, msg: String?) {
        startCallbacks.remove(appId)?.onError(code, msg)
    }

    /**
     * The applet's first page is shown; the start's callback hears success with the appId.
     */
    fun onAppletInitComplete(appId: String) {
        startCallbacks.remove(appId)?.onSuccess(appId)
    }

    /**
     * A start by codeId has found its appId.
     */
    fun updateAppletId(codeId: String, appId: String) {
        startCallbacks.remove(codeId)?.let {
            startCallbacks[appId] = it
        }
    }

    /**
     * Hands a store reply's data to onData; an HTTP error reaches onError with the HTTP status.
     */
    private fun <T> Call<ApiResponse<T>>.enqueueData(onData: (T?) -> Unit, onError: (Int, String?) -> Unit) {
        enqueue(object : Callback<ApiResponse<T>> {
            override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
                if (response.isSuccessful) {
                    onData(response.body()?.data)
                } else {
                    onError(response.code(), response.errorBody()?.string())
                }
            }

            override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
                onError(ERROR_NETWORK, t.message)
            }
        })
    }

    companion object {

        private const val TAG = "FinAppManager"

        /**
         * No store is configured for the apiServer asked for.
         */
        const val ERROR_NO_STORE = 15001

        /**
         * The encrypted start info or QR code could not be decoded.
         */
        const val ERROR_DECRYPT = 15002

        /**
         * The store server could not be reached.
         */
        const val ERROR_NETWORK = 9999

        private const val FIN_FILE_SCHEME = "finfile://"

        private const val FIN_FILE_USER_PREFIX = "finfile://usr/"
    }
}

/**
 * Takes the stored record's facts of the applet into this info: code id, developer, texts, version,
 * group, framework, packages, domain lists and package path. Its id, type and url stay as they are.
 */
internal fun FinAppInfo.takeAppletRecord(applet: FinApplet) {
    codeId = applet.codeId
    appTitle = applet.name
    userId = applet.developer
    developerStatus = applet.developerStatus
    appAvatar = applet.icon
    appDescription = applet.description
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
    appRuntimeDomain = applet.appRuntimeDomain
    appPath = applet.path
}
