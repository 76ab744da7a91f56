/*
 * Installs a mini program from a directory that an earlier extraction filled with miniprogram.json
 * and miniprogram.zip. The json becomes a FinApplet carrying the given framework version. An
 * archive folder is made for it, and the zip is extracted into a miniprogram subfolder. An applet
 * without packages has its app.zip copied into the archive and extracted with a password into the
 * mini app directory. An applet with packages copies and extracts each package file the same way.
 * Success saves the applet as a release and reports an empty string, while extraction failures
 * report code 12000.
 */
package app.store2

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.google.gson.reflect.TypeToken
import app.packages.ElementStyles
import app.packages.PackageConfig
import app.util.AppletStorageHelper
import app.util.Callback
import app.util.FileUtil
import app.util.UrlUtils
import java.io.File

/**
 * 小程序包解压回调
 */
internal class MiniAppUnzipCallback(
    private val store: FinStoreImpl,
    private val unzipDir: String,
    private val appletType: String,
    private val frameworkVersion: String,
    private val appId: String,
    private val context: Context,
    private val callback: FinCallback<String>
) : Callback {

    override fun onStarted() {
        // noop
    }

    /**
     * Used both for the outer extraction and for a bad json; the extractor's message is dropped
     * and an empty one is sent.
     */
    override fun onFailure(s: String) {
        FileUtil.deleteRecursively(unzipDir)
        callback.onError(12000, "")
    }

    @Suppress("all")
    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip success")
        val appletJson = File(unzipDir, "miniprogram.json")
        val appletZip = File(unzipDir, "miniprogram.zip")

        // Expects miniprogram.json beside miniprogram.zip. A missing or malformed json, or one
        // without a data field, is reported as a failure.
        val appletResponse: ApiResponse<FinStoreApp>
        try {
            appletResponse = gSon.fromJson<ApiResponse<FinStoreApp>>(FileUtil.readFileToString(appletJson),
                object : TypeToken<ApiResponse<FinStoreApp>>() {}.type)
            appletResponse.data!!
        } catch (e: Exception) {
            onFailure("")
            return
        }

        Log.d("FinStoreImpl", "appletInfo:${appletResponse.data!!.appId}")
        // The json's hashcode goes into the conversion and is set again on the result, while the
        // framework version comes from the constructor rather than the json.
        val finApplet = appletResponse.data!!.toFinApplet(store.database.appletStore, appletType, store.storeConfig.apiServer, appletResponse.hashcode)
        finApplet.frameworkVersion = frameworkVersion
        finApplet.hashcode = appletResponse.hashcode
        // The archive folder path is derived from store name, appId, applet type, version and file
        // md5.
        val destDir = AppletStorageHelper.getArchivePath(
            store.application,
            store.storeConfig.storeName,
            appId,
            appletType,
            finApplet.version,
            finApplet.fileMd5
        )
        val destDirFile = File(destDir)
        if (!destDirFile.exists()) {
            try {
                destDirFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 解压 miniprogram.zip
        unzip(appletZip, unzipDir, destDir, finApplet)
    }

    /**
     * Canonical paths resolve .. segments and links before comparing. Example: baseDir /a/b with
     * path /a/b/../c gives /a/c, which does not start with /a/b/, so the result is false.
     * Requiring the separator also rejects a sibling such as /a/b2 and the base itself.
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        val basePath = File(baseDir).canonicalPath
        val targetPath = File(path).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    @Suppress("all")
    private fun unzip(appletZip: File, unzipDir: String, destDir: String, finApplet: FinApplet) {
        // The contents of miniprogram.zip land in a miniprogram folder inside the temporary
        // directory, and package files are read from there.
        val miniprogramDir = unzipDir + "/miniprogram"
        app.util.unzip(appletZip.path, miniprogramDir, null, null, object : Callback {
            override fun onStarted() {
                // noop
            }

            override fun onFailure(s: String) {
                FileUtil.deleteRecursively(unzipDir)
                callback.onError(12000, "")
            }

            override fun onSuccess() {
                Log.d("FinStoreImpl", "unzip appletzip success")
                // Null or empty packages means a single app.zip holds the whole mini program.
                if (finApplet.packages.isNullOrEmpty()) {
                    // This copy in the archive folder becomes the applet's path once extraction
                    // succeeds.
                    val fullTargetPath = store.finAppDownloader.joinArchivePath(
                        destDir, store.finAppDownloader.getAppletZipName(appId)
                    )
                    FileUtil.copyFile(
                        File(miniprogramDir, "app.zip").absolutePath,
                        fullTargetPath
                    )
                    val targetDir = AppletStorageHelper.getMiniAppDir(
                        context,
                        store.storeConfig.storeName,
                        frameworkVersion,
                        appId
                    )
                    targetDir.let { dir ->
                        val destPath = targetDir.absolutePath
                        // The mini app directory, built from store name, framework version and
                        // appId, is cleared first so that no files from an earlier install remain.
                        FileUtil.deleteRecursively(destPath)
                        // The password is the URL-encoded text miniprogram followed by the appId;
                        // the packages below use the same rule.
                        app.util.unzip(fullTargetPath, destPath, UrlUtils.encode(
                            "miniprogram$appId"
                        ), null, object : Callback {
                            override fun onStarted() {
                                // noop
                            }

                            override fun onFailure(s: String) {
                                FileUtil.deleteRecursively(unzipDir)
                                callback.onError(
                                    12000,
                                    s
                                )
                            }

                            override fun onSuccess() {
                                Log.d("FinStoreImpl", "unzip applet onSuccess")
                                // The applet path is set only in this branch; the packages branch
                                // leaves it unchanged.
                                finApplet.path = fullTargetPath
                                store.saveReleaseApplet(finApplet)
                                callback.onSuccess("")
                            }
                        })
                    }

                } else {
                    // Every package decrements the counter exactly once, whether skipped, failed
                    // or extracted. The applet is saved and success reported only at zero.
                    // Example: 3 packages, one with a bad name, goes 3→2 at once, then the other
                    // two bring it to 0 and success follows, unless one of their extractions
                    // failed, which reports an error instead.
                    var counter = finApplet.packages.size
                    // With this flag, at most one error reaches the callback, and success is never
                    // reported once an error has been.
                    var failed = false
                    fun onSubPackageEnd() {
                        counter--
                        if (counter == 0 && !failed) {
                            Log.d("FinStoreImpl", "unzip subpackages success")
                            store.saveReleaseApplet(finApplet)
                            callback.onSuccess("")
                        }
                    }
                    for (appletPackage in finApplet.packages) {
                        val subDestPath = destDir + "/" + appletPackage.filename
                        val subSourcePath = miniprogramDir + "/" + appletPackage.filename
                        // Both the archive copy and the source must stay under their folders. A
                        // skipped package counts as finished without marking a failure. Example:
                        // with 2 packages whose names both escape, the counter goes 2→1→0 and
                        // success is reported with nothing extracted.
                        if (!isInsideDir(destDir, subDestPath) || !isInsideDir(miniprogramDir, subSourcePath)) {
                            Log.e("FinStoreImpl", "invalid subpackage filename: ${appletPackage.filename}")
                            onSubPackageEnd()
                            continue
                        }
                        FileUtil.copyFile(
                            subSourcePath,
                            subDestPath
                        )

                        // All packages extract into the same mini app directory, which, unlike in
                        // the single zip case, is not cleared first.
                        val targetDir = AppletStorageHelper.getMiniAppDir(
                            context,
                            store.storeConfig.storeName,
                            frameworkVersion,
                            appId
                        )
                        targetDir.let { dir ->
                            val destPath = targetDir.absolutePath
                            val zipPassword = UrlUtils.encode("miniprogram$appId")
                            // Each subpackage extraction also writes that package's meta
                            // file holding its config.
                            val subPackageConfigData = mapOf(
                                ElementStyles.getPackageMetaFileName(appletPackage) to PackageConfig.toJson(
                                    appletPackage
                                )
                            )
                            app.util.unzip(subDestPath, destPath, zipPassword, null, object : Callback {
                                override fun onStarted() {
                                    // noop
                                }

                                // Each package ends exactly once, here or in onSuccess, even after
                                // an earlier failure, so the counter still reaches zero.
                                override fun onFailure(s: String) {
                                    if (!failed) {
                                        failed = true
                                        FileUtil.deleteRecursively(unzipDir)
                                        callback.onError(12000, s)
                                    }
                                    onSubPackageEnd()
                                }

                                override fun onSuccess() {
                                    // The meta file is written only after a successful extraction,
                                    // into the shared mini app directory.
                                    subPackageConfigData.forEach { (name, json) -> File(destPath, name).writeText(json) }
                                    onSubPackageEnd()
                                }
                            })
                        }
                    }
                }
            }
        })
    }
}
