package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * What to start: an applet by id, by QR code, by encrypted launch info or from local files (see
 * the factories), and how to start it. The setters return the request, so they chain.
 */
abstract class IFinAppletRequest internal constructor() {

    private var startParams: FinAppInfo.StartParams? = null
    private var sequence: Int? = null
    private var appType: String? = null
    private var fromAppId: String? = null
    private var singleTask = false
    private var singleProcess = false
    private var offlineLibraryPath: String? = null
    private var offlineAppletPath: String? = null

    fun getStartParams(): FinAppInfo.StartParams? = startParams

    fun getSequence(): Int? = sequence

    fun getAppType(): String? = appType

    fun getFromAppId(): String? = fromAppId

    fun isSingleTask(): Boolean = singleTask

    fun isSingleProcess(): Boolean = singleProcess

    fun getOfflineLibraryPath(): String? = offlineLibraryPath

    fun getOfflineAppletPath(): String? = offlineAppletPath

    fun setStartParams(startParams: FinAppInfo.StartParams?): IFinAppletRequest {
        this.startParams = startParams
        return this
    }

    /**
     * Start params as a map: "path" is the page to open, "query" its query string and "scene" the
     * launch scene. Other keys are ignored.
     */
    fun setStartParams(startParams: Map<String, String>?): IFinAppletRequest {
        this.startParams = startParams?.let {
            FinAppInfo.StartParams(it["path"], it["query"], it["scene"], null)
        }
        return this
    }

    fun setSequence(sequence: Int?): IFinAppletRequest {
        this.sequence = sequence
        return this
    }

    fun setAppType(appType: String?): IFinAppletRequest {
        this.appType = appType
        return this
    }

    fun setFromAppId(fromAppId: String?): IFinAppletRequest {
        this.fromAppId = fromAppId
        return this
    }

    fun setSingleTask(singleTask: Boolean): IFinAppletRequest {
        this.singleTask = singleTask
        return this
    }

    fun setSingleProcess(singleProcess: Boolean): IFinAppletRequest {
        this.singleProcess = singleProcess
        return this
    }

    /**
     * Installs the framework zip and the applet zip at these paths before the start.
     */
    fun setOfflineParams(offlineLibraryPath: String, offlineAppletPath: String): IFinAppletRequest {
        this.offlineLibraryPath = offlineLibraryPath
        this.offlineAppletPath = offlineAppletPath
        return this
    }

    /**
     * An applet of the store at apiServer, or of the first configured store when apiServer is
     * null.
     */
    internal class FromAppId(val apiServer: String?, val appId: String) : IFinAppletRequest()

    internal class FromQrCode(val qrCode: String) : IFinAppletRequest()

    internal class FromDecrypt(val info: String) : IFinAppletRequest()

    companion object {

        @JvmStatic
        fun fromAppId(appId: String): IFinAppletRequest {
            return FromAppId(null, appId)
        }

        @JvmStatic
        fun fromAppId(apiServer: String, appId: String): IFinAppletRequest {
            return FromAppId(apiServer, appId)
        }

        @JvmStatic
        fun fromQrCode(qrCode: String): IFinAppletRequest {
            return FromQrCode(qrCode)
        }

        /**
         * info is the encrypted launch info, as carried by applet QR codes.
         */
        @JvmStatic
        fun fromDecrypt(info: String): IFinAppletRequest {
            return FromDecrypt(info)
        }

        @JvmStatic
        fun fromLocal(
            appId: String,
            appVersion: String?,
            appMd5: String?,
            appType: String?,
            startParams: FinAppInfo.StartParams?,
            frameworkPath: String
        ): LocalFinAppletRequest {
            return LocalFinAppletRequest(appId, appVersion, appMd5, frameworkPath).apply {
                setAppType(appType)
                setStartParams(startParams)
            }
        }
    }
}
