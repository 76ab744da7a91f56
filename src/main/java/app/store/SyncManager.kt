/*
 * Prepares an applet's files on disk off the UI thread and reports the outcome to the caller's
 * callback on the UI thread. Unzip metadata saved per store name, framework version and app id
 * (version, type, md5 and a subpackage flag) decides whether the extracted directory still matches
 * the requested applet. When the app runtime is already ready, local applets load their
 * subpackages and other applets only get their directory and metadata reset. Otherwise the archive
 * is extracted, after first being copied out of bundled assets for local applets, and the metadata
 * is rewritten only after a successful unzip.
 */
package app.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import app.display.UiThreadUtils
import app.ids.StringIds
import app.util.AppletStorageHelper
import app.util.Callback
import app.util.FileUtil
import app.util.unzip
import app.util.UrlUtils
import java.io.File
import java.io.IOException

class SyncManager {

    companion object {
        private const val TAG = "FinAppSyncManager"
    }

    /**
     * Returns true when no info was saved or any of the four fields differ, so a stored entry with
     * the same version and md5 but a stored subpackage flag of false still counts as changed when
     * called with true.
     */
    private fun isAppChanged(context: Context, appId: String, appType: String, appVersion: String, md5: String, storeName: String, versionName: String, useSubPackage: Boolean): Boolean {
        val info =
            AppletStorageHelper.getUnzippedInfo(context, storeName, versionName, appId)
        return info?.let {
            info.appVersion != appVersion || info.appType != appType || info.appMd5 != md5 || info.isSubpackagesLoad != useSubPackage
        } ?: true
    }

    /**
     * Records the values that isAppChanged compares, so the next call with identical inputs is
     * treated as unchanged.
     */
    private fun writeUnzipInfo(context: Context, appId: String, appType: String, appVersion: String, md5: String, storeName: String, versionName: String, useSubPackage: Boolean) {
        AppletStorageHelper.saveUnzipInfo(context, storeName, versionName, appId, FinAppUnzippedInfo(appId, appType, appVersion, md5, useSubPackage))
    }

    fun startSync(context: Context, appInfo: FinAppInfo, callback: FinSimpleCallback<Any>) {

        // Switches to the UI thread. A failure is forwarded with its code only when both code and
        // message are present, so the unzip failure path, which passes two nulls, reaches the
        // caller as onError(-1, null).
        val resultHandler: (Boolean, Int?, String?) -> Unit = { success, errorCode, errorMsg ->
            UiThreadUtils.runOnUiThread(context) {
                if (success) {
                    callback.onSuccess(null)
                } else if (errorCode != null && errorMsg != null) {
                    callback.onError(errorCode, errorMsg)
                } else {
                    callback.onError(-1, null)
                }

            }
        }

        UiThreadUtils.doAsync(this) {
            val appId = appInfo.appId.orEmpty()
            val appType = appInfo.appType.orEmpty()
            val appVersion = appInfo.appVersion.orEmpty()
            val md5 = appInfo.md5.orEmpty()
            var zipFilePath = appInfo.appPath
            val storeName = appInfo.finStoreConfig.storeName
            val useDebug = com.syvonix.lib.applet.main.AppletChecks.isLocalApplet(appInfo)
            val versionName = appInfo.frameworkVersion
            val subAppInfoList = appInfo.packages
            // Both casts are unchecked, so a context that is not a FinAppContextProvider, or one
            // whose appContext is not a FinAppContextInner, throws ClassCastException on the
            // background thread.
            val runtime = ((context as FinAppContextProvider).appContext as FinAppContextInner).getAppRuntime()

            val miniAppFile = AppletStorageHelper.getMiniAppDir(context, storeName, versionName, appId)
            val unzipDir = miniAppFile.absolutePath
            if (runtime.isAppReady()) {

                // A ready runtime needs a package list, and a null or empty list fails with code
                // 15022.
                if (subAppInfoList.isNullOrEmpty()) {
                    resultHandler(false, 15022, context.getString(StringIds.fin_framework_verfiy_fail1))
                } else {
                    if (useDebug) {
                        runtime.loadSubpackages(subAppInfoList, resultHandler)
                    } else {
                        // The comparison uses true for the subpackage flag, so a directory left by
                        // a full unzip (stored as false) is deleted and the metadata is rewritten
                        // without extracting anything.
                        if (isAppChanged(context, appId, appType, appVersion, md5, storeName, versionName, true)) {
                            FileUtil.deleteRecursively(unzipDir)
                            writeUnzipInfo(context, appId, appType, appVersion, md5, storeName, versionName, true)
                        }
                        resultHandler(true, null, null)
                    }
                }
            } else {
                // The comparison uses false here, matching what a successful full unzip writes
                // below.
                if (isAppChanged(context, appId, appType, appVersion, md5, storeName, versionName, false)) {
                    if (useDebug) {
                        // Local applets read their archive from the asset named after the app id
                        // and copy it into the archive directory. On IOException the path becomes
                        // null, and the blank check then fails with code 15023.
                        try {
                            val zipFileName = "$appId.zip"
                            val appAsset = context.assets.open(zipFileName)
                            zipFilePath = AppletStorageHelper.getArchiveDir(context, appInfo) + zipFileName
                            FileUtil.copyStreamToFile(appAsset, zipFilePath)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            zipFilePath = null
                        }
                    }
                } else {
                    FinAppTrace.d(TAG, "The applet archive file does not need to be unzipped once again")
                    resultHandler(true, null, null)
                    return@doAsync
                }

                if (zipFilePath.isNullOrBlank()) {
                    resultHandler(false, 15023, context.getString(StringIds.fin_framework_verfiy_fail).orEmpty())
                } else {
                    // Clearing the directory first keeps files from an older extraction from
                    // mixing with the new ones.
                    FileUtil.deleteRecursively(unzipDir)
                    callback.onProgress(103, null)
                    unzip(zipFilePath, unzipDir, UrlUtils.encode("miniprogram$appId"), null, object : Callback {
                        override fun onFailure(message: String) {
                            FinAppTrace.d(TAG, "onFailure : $message")
                            resultHandler(false, null, null)
                        }

                        override fun onStarted() {
                            FinAppTrace.d(TAG, "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d(TAG, "onSuccess")
                            // The progress payload is the archive's size in bytes, as a string.
                            callback.onProgress(104, File(zipFilePath!!).length().toString())
                            resultHandler(true, null, null)
                            // Because this runs only on success, a failed unzip leaves
                            // isAppChanged returning true, so the next sync tries again.
                            writeUnzipInfo(context, appId, appType, appVersion, md5, storeName, versionName, false)
                        }
                    })
                }
            }
        }
    }
}
