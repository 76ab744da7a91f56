package app.util

import android.content.Context
import java.io.File

/**
 * Where the SDK keeps its files. Everything lives under filesDir/[BASE_DIR], one folder per store:
 *
 * - `<store>/framework/archives`: downloaded framework zips;
 * - `<store>/framework/<version>`: an unzipped framework;
 * - `<store>/applet/archives/<appId>/<appType>/<version>/<md5>`: downloaded applet packages;
 * - `<store>/applet/<frameworkVersion>/<appId>`: an unzipped applet.
 */
object StorageUtil {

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
}
