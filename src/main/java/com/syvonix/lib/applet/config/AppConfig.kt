package com.syvonix.lib.applet.config

import android.content.Context
import app.util.AppletStorageHelper
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * The running applet's app config (app-config.json of its unzipped package, read by [initConfig])
 * and its file places: the package, and its temporary ("finfile://") and user ("finfile://usr/")
 * files under "applet/data/<appId>/{tmp,usr}/<userId>" of its store, as FinAppManager maps them.
 * Page paths are compared in the form "pages/a.html".
 */
class AppConfig(private val finAppInfo: FinAppInfo, private val userId: String) {

    val appId: String
        get() = finAppInfo.appId

    private var config = JsonObject()

    /**
     * The home page: entryPagePath, else the first page of the config, else the initial page.
     */
    var rootPath: String = ""
        private set

    var showBackToHomePage: Boolean = false

    val darkMode: Boolean
        get() = config.bool("darkmode", false)

    val enableScreenShot: Boolean
        get() = config.bool("enableScreenShot", true)

    val enableWatermark: Boolean
        get() = config.bool("enableWatermark", false)

    /**
     * Set once [initConfig] has read the config.
     */
    var isInitialized: Boolean = false
        private set

    fun getWatermarkExtra(): JsonObject? = config.obj("watermarkExtra")

    val tabBar: JsonObject?
        get() = config.obj("tabBar")

    val isTopTabBar: Boolean
        get() = tabBar?.str("position") == "top"

    val isCustomTabBar: Boolean
        get() = tabBar?.bool("custom", false) ?: false

    /**
     * Reads app-config.json from the applet's package. A missing or broken file leaves the
     * defaults of every page.
     */
    fun initConfig(context: Context, initialPath: String?) {
        val file = File(getMiniAppSourcePath(context), CONFIG_FILE)
        config = try {
            JsonParser.parseString(file.readText()).asJsonObject
        } catch (e: Exception) {
            e.printStackTrace()
            JsonObject()
        }
        val entry = config.str("entryPagePath")
            ?: config.getAsJsonArray("pages")?.firstOrNull()?.asString
            ?: initialPath.orEmpty()
        rootPath = getPath(entry, true)
        isInitialized = true
    }

    /**
     * "/pages/a?x=1" becomes "pages/a.html" with the suffix, "pages/a" without.
     */
    fun getPath(path: String?, withSuffix: Boolean): String {
        val plain = path.orEmpty().substringBefore('?').removePrefix("/").removeSuffix(".html")
        return if (withSuffix && plain.isNotEmpty()) "$plain.html" else plain
    }

    fun isRootPath(path: String?): Boolean = getPath(path, true) == rootPath

    /**
     * Each item's pagePath in the form getPath(path, true) gives, as the pages compare it.
     */
    fun getTabItemList(): List<TabItemInfo> {
        val list = tabBar?.getAsJsonArray("list") ?: return emptyList()
        return list.map { item ->
            gSon.fromJson(item, TabItemInfo::class.java).apply { pagePath = pagePath?.let { getPath(it, true) } }
        }
    }

    fun isTabPage(path: String?): Boolean {
        val page = getPath(path, true)
        return getTabItemList().any { getPath(it.pagePath, true) == page }
    }

    /**
     * The page's own window setting, else the app's (in "window" or "global.window").
     */
    private fun window(path: String?, key: String): JsonElement? {
        val page = config.obj("page")?.let { it.obj(getPath(path, true)) ?: it.obj(getPath(path, false)) }
        return page?.obj("window")?.get(key)?.takeUnless { it.isJsonNull }
            ?: (config.obj("window") ?: config.obj("global")?.obj("window"))?.get(key)?.takeUnless { it.isJsonNull }
    }

    private fun windowStr(path: String?, key: String, def: String): String =
        window(path, key)?.asString ?: def

    private fun windowBool(path: String?, key: String): Boolean =
        window(path, key)?.asBoolean ?: false

    fun getBackgroundColor(context: Context, path: String?): String =
        windowStr(path, "backgroundColor", "#ffffff")

    fun getBackgroundTextStyle(context: Context, path: String?): String =
        windowStr(path, "backgroundTextStyle", "dark")

    fun getNavigationBarBackgroundColor(context: Context, path: String?): String =
        windowStr(path, "navigationBarBackgroundColor", "#000000")

    fun getNavigationBarTextStyle(context: Context, path: String?): String =
        windowStr(path, "navigationBarTextStyle", "white")

    fun getNavigationBarTitleText(path: String?): String =
        windowStr(path, "navigationBarTitleText", "")

    fun getNavigationStyle(path: String?): String = windowStr(path, "navigationStyle", "default")

    fun getPageOrientation(path: String?): String = windowStr(path, "pageOrientation", "portrait")

    fun isEnablePullDownRefresh(path: String?): Boolean = windowBool(path, "enablePullDownRefresh")

    fun isDisableNavigationBack(path: String?): Boolean = windowBool(path, "disableNavigationBack")

    fun isNavigationBarTitleFixed(path: String?): Boolean =
        windowBool(path, "navigationBarTitleFixed")

    fun isHideNavigationBarCloseButton(path: String?): Boolean =
        windowBool(path, "navigationBarHideCloseButton")

    fun isHideNavigationBarMoreButton(path: String?): Boolean =
        windowBool(path, "navigationBarHideMoreButton")

    /**
     * The directory the applet's package is unzipped to.
     */
    fun getMiniAppSourcePath(context: Context): String =
        AppletStorageHelper.getMiniAppSourceDir(
            context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, appId
        ).absolutePath

    /**
     * The store's directory, holding the packages and the files of its applets.
     */
    fun getMiniAppStorePath(context: Context): String =
        AppletStorageHelper.getStoreDir(context, finAppInfo.finStoreConfig.storeName).absolutePath

    /** Made on first use: the callers write their files straight into it. */
    private fun userDir(context: Context, name: String): File =
        File(getMiniAppStorePath(context), "applet/data/$appId/$name/$userId").apply { mkdirs() }

    fun getMiniAppTempPathWithUserId(context: Context): String = userDir(context, "tmp").absolutePath

    fun getMiniAppUserDataPath(context: Context): String = userDir(context, "usr").absolutePath

    fun getMiniAppTempPendingFile(context: Context, name: String): File =
        File(userDir(context, "tmp"), name)

    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /**
     * "finfile://usr/<name>" in the user data directory, "finfile://<name>" in the temporary one.
     * Null for other paths and for names that leave their directory.
     */
    fun getFinFileAbsolutePath(context: Context, path: String): String? {
        if (!path.startsWith(FIN_FILE)) {
            return null
        }
        return if (path.startsWith(FIN_FILE_USR)) {
            getUserDataFileAbsolutePath(context, path)
        } else {
            inside(userDir(context, "tmp"), path.removePrefix(FIN_FILE))
        }
    }

    fun getUserDataFileAbsolutePath(context: Context, path: String): String? {
        if (!path.startsWith(FIN_FILE_USR)) {
            return null
        }
        return inside(userDir(context, "usr"), path.removePrefix(FIN_FILE_USR))
    }

    private fun inside(dir: File, name: String): String? {
        if (name.isBlank()) {
            return null
        }
        val file = File(dir, name).canonicalFile
        return if (file.path.startsWith(dir.canonicalPath + File.separator)) file.path else null
    }

    /**
     * A "finfile://" file, else a file of the package. An unmapped "finfile://" path gives a file
     * that does not exist.
     */
    fun getLocalFile(context: Context, path: String): File =
        if (path.startsWith(FIN_FILE)) File(getFinFileAbsolutePath(context, path).orEmpty())
        else getMiniAppSourcePendingFile(context, path)

    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        getLocalFile(context, path).absolutePath

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(key: String, def: Boolean): Boolean =
        get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: def

    private companion object {
        const val CONFIG_FILE = "app-config.json"
        const val FIN_FILE = "finfile://"
        const val FIN_FILE_USR = "finfile://usr/"
    }
}
