package com.syvonix.lib.applet.sdk.api.request

import android.graphics.Bitmap
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package

/**
 * Starts an applet whose framework and package the host provides as local files, made with
 * [IFinAppletRequest.fromLocal].
 */
class LocalFinAppletRequest internal constructor(
    val appId: String,
    val appVersion: String?,
    val appMd5: String?,
    /**
     * The framework zip.
     */
    val frameworkPath: String
) : IFinAppletRequest() {

    private var appRuntimeDomain: AppRuntimeDomain? = null
    private var packages: List<Package>? = null
    private var frameworkUseCache = false
    private var appletPath: String? = null
    private var appletPassword: String? = null
    private var appletFlag = false
    private var avatarBitmap: Bitmap? = null
    private var extApiWhiteList: List<String>? = null

    fun getAppRuntimeDomain(): AppRuntimeDomain? = appRuntimeDomain

    fun getPackages(): List<Package>? = packages

    fun isFrameworkUseCache(): Boolean = frameworkUseCache

    fun getAppletPath(): String? = appletPath

    fun getAppletPassword(): String? = appletPassword

    fun getAppletFlag(): Boolean = appletFlag

    fun getAvatarBitmap(): Bitmap? = avatarBitmap

    fun getExtApiWhiteList(): List<String>? = extApiWhiteList

    /**
     * The domains the applet may reach; null allows all.
     */
    fun appRuntimeDomain(appRuntimeDomain: AppRuntimeDomain?): LocalFinAppletRequest {
        this.appRuntimeDomain = appRuntimeDomain
        return this
    }

    fun packages(packages: List<Package>?): LocalFinAppletRequest {
        this.packages = packages
        return this
    }

    /**
     * Whether an installed framework of the same version may be used; the store keeps such a
     * framework in any case.
     */
    fun frameworkUseCache(frameworkUseCache: Boolean): LocalFinAppletRequest {
        this.frameworkUseCache = frameworkUseCache
        return this
    }

    /**
     * The applet zip at appletPath, with its password and flag.
     */
    fun applet(appletPath: String, appletPassword: String, appletFlag: Boolean): LocalFinAppletRequest {
        this.appletPath = appletPath
        this.appletPassword = appletPassword
        this.appletFlag = appletFlag
        return this
    }

    fun avatarBitmap(avatarBitmap: Bitmap): LocalFinAppletRequest {
        this.avatarBitmap = avatarBitmap
        return this
    }

    /**
     * The host APIs the applet may call; null allows all.
     */
    fun extApiWhiteList(extApiWhiteList: List<String>?): LocalFinAppletRequest {
        this.extApiWhiteList = extApiWhiteList
        return this
    }
}
