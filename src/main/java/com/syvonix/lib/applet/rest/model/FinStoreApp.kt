package com.syvonix.lib.applet.rest.model

import app.store3.AppletStore
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * An applet as the store server describes it (applet info, gray release, QR-code build, offline
 * bundle's miniprogram.json).
 */
data class FinStoreApp(
    val appId: String? = null,
    val codeId: String? = null,
    val name: String? = null,
    val icon: String? = null,
    val description: String? = null,
    val thumbnail: String? = null,
    val version: String? = null,
    val versionDescription: String? = null,
    val sequence: Int = 0,
    val inGrayRelease: Boolean = false,
    val groupId: String? = null,
    val groupName: String? = null,
    val developer: String? = null,
    val developerStatus: Int = 0,
    val info: Map<String, Any>? = null,
    val frameworkVersion: String? = null,
    val url: String? = null,
    val fileMd5: String? = null,
    val packages: List<Package>? = null,
    val createdBy: String? = null,
    val createdTime: Long = 0,
    val wechatLoginInfo: Map<String, Any>? = null,
    val appTag: String? = null,
    val privacySettingType: Int = 0,
    val isNeedCrt: Boolean = false,
    val appRuntimeDomain: AppRuntimeDomain? = null
) {

    /**
     * The record to keep for this applet, as type [appType] from the server [apiServer]. What only
     * the device knows is taken from the record already in [appletStore]: the usage counters, the
     * store name and, while version and md5 are unchanged, the downloaded archive's path.
     */
    @JvmOverloads
    fun toFinApplet(
        appletStore: AppletStore,
        appType: String,
        apiServer: String,
        hashcode: String? = null
    ): FinApplet {
        val local = appletStore.load(appId.orEmpty())
        val applet = FinApplet()
        applet.id = appId
        applet.codeId = codeId
        applet.name = name
        applet.icon = icon
        applet.description = description
        applet.thumbnail = thumbnail
        applet.version = version
        applet.versionDescription = versionDescription
        applet.sequence = sequence
        applet.appletType = appType
        applet.inGrayRelease = inGrayRelease
        applet.groupId = groupId
        applet.groupName = groupName
        applet.developer = developer
        applet.developerStatus = developerStatus
        applet.info = info
        applet.frameworkVersion = frameworkVersion
        applet.url = url
        applet.fileMd5 = fileMd5
        applet.packages = packages
        applet.createdBy = createdBy
        applet.createdTime = createdTime
        applet.wechatLoginInfo = wechatLoginInfo
        applet.appTag = appTag
        applet.privacySettingType = privacySettingType
        applet.isNeedCrt = isNeedCrt
        applet.appRuntimeDomain = appRuntimeDomain
        applet.apiUrl = apiServer
        applet.hashcode = hashcode
        if (local != null) {
            applet.timeLastUsed = local.timeLastUsed
            applet.numberUsed = local.numberUsed
            applet.finStoreName = local.finStoreName
            if (local.version == version && local.fileMd5 == fileMd5) {
                applet.path = local.path
            }
        }
        return applet
    }
}
