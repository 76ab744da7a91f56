package app.util

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Where the SDK keeps its files. Everything lives under filesDir/[BASE_DIR], one folder per store:
 *
 * - `<store>/framework/archives`: downloaded framework zips;
 * - `<store>/framework/<version>`: an unzipped framework;
 * - `<store>/applet/archives/<appId>/<appType>/<version>/<md5>`: downloaded applet packages;
 * - `<store>/applet/<frameworkVersion>/<appId>`: an unzipped applet.
 *
 * Also the record of what was last unzipped for an applet (kept as JSON beside its unzipped
 * directory). StorageUtil is this helper under its other name.
 */
object AppletStorageHelper {

    const val BASE_DIR = "finapplet"

    fun getStoreDir(context: Context, storeName: String): File {
        return File(context.filesDir, "$BASE_DIR/$storeName")
    }

    fun getFrameworkArchivesPath(context: Context, storeName: String): String {
        return File(getStoreDir(context, storeName), "framework/archives").absolutePath
    }

    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String): File {
        return File(getStoreDir(context, storeName), "framework/$frameworkVersion")
    }

    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String?, appId: String): File {
        return File(getStoreDir(context, storeName), "applet/${frameworkVersion.orEmpty()}/$appId")
    }

    /**
     * The cache directory for images loaded from the network.
     */
    fun getImageLoaderPath(context: Context): String {
        return File(context.cacheDir, "$BASE_DIR/image").absolutePath
    }

    /**
     * The folder under filesDir that holds all of the SDK's files.
     */
    fun getBaseDir(): String = BASE_DIR

    /**
     * Creates the applet's archive and unzip folders of this store, so later writes find them.
     */
    fun init(context: Context, storeName: String, appId: String) {
        getAppDir(context, storeName, appId).mkdirs()
        File(getStoreDir(context, storeName), "applet").mkdirs()
    }

    /**
     * True when the framework of this version has been unzipped and is not empty.
     */
    fun hasFramework(context: Context, storeName: String, frameworkVersion: String): Boolean {
        if (frameworkVersion.isBlank()) {
            return false
        }
        return getFrameworkDir(context, storeName, frameworkVersion).list()?.isNotEmpty() == true
    }

    /**
     * The directory an applet is unzipped into.
     */
    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String?, appId: String): File {
        return getMiniAppSourceDir(context, storeName, frameworkVersion, appId)
    }

    /**
     * The applet's archive directory, holding one folder per applet type.
     */
    fun getAppDir(context: Context, storeName: String, appId: String): File {
        return File(getStoreDir(context, storeName), "applet/archives/$appId")
    }

    /**
     * The directory a package of this applet version is downloaded to.
     */
    fun getArchivePath(
        context: Context,
        storeName: String,
        appId: String,
        appType: String?,
        appVersion: String?,
        md5: String?
    ): String {
        return File(getAppDir(context, storeName, appId), "$appType/$appVersion/$md5").absolutePath
    }

    /**
     * [getArchivePath] for the applet described by appInfo, ending with a separator so a file
     * name can be appended.
     */
    fun getArchiveDir(context: Context, appInfo: FinAppInfo): String {
        return getArchivePath(
            context,
            appInfo.finStoreConfig.storeName,
            appInfo.appId,
            appInfo.appType,
            appInfo.appVersion,
            appInfo.md5
        ) + File.separator
    }

    /**
     * The record saved by [saveUnzipInfo], or null when there is none or it cannot be read.
     */
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String?, appId: String): FinAppUnzippedInfo? {
        val file = getUnzipInfoFile(context, storeName, frameworkVersion, appId)
        if (!file.isFile) {
            return null
        }
        return try {
            gSon.fromJson(FileUtil.readFileToString(file), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun saveUnzipInfo(context: Context, storeName: String, frameworkVersion: String?, appId: String, info: FinAppUnzippedInfo) {
        val file = getUnzipInfoFile(context, storeName, frameworkVersion, appId)
        file.parentFile?.mkdirs()
        file.writeText(gSon.toJson(info))
    }

    private fun getUnzipInfoFile(context: Context, storeName: String, frameworkVersion: String?, appId: String): File {
        val dir = getMiniAppDir(context, storeName, frameworkVersion, appId)
        return File(dir.parentFile, "$appId.unzip.json")
    }
}
