/*
 * Finishes preloading a framework from an extracted directory that must hold framework.json and
 * framework.zip. On success it reads the version info from the json and asks the framework manager
 * whether an update is needed. If so, it copies the zip into the store's framework archive folder
 * and unzips it through the manager. Before answering the FinCallback, each branch here deletes
 * the temporary extraction directory. Success carries the framework version, and failures carry an
 * error code.
 */
package app.store2

import android.util.Log
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.google.gson.reflect.TypeToken
import app.framework.FrameworkManager
import app.util.AppletStorageHelper
import app.util.Callback
import app.util.FileUtil
import java.io.File

/**
 * 框架包解压回调
 */
internal class FrameworkPreloadCallback(
    private val store: FinStoreImpl,
    private val unzipDir: String,
    private val callback: FinCallback<String>
) : Callback {

    override fun onStarted() {
        // noop
    }

    /**
     * A failure of the outer extraction is reported with code 12000 and the extractor's own
     * message.
     */
    override fun onFailure(s: String) {
        FileUtil.deleteRecursively(unzipDir)
        callback.onError(12000, s)
    }

    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip success")
        try {
            val frameworkJson = File(unzipDir, "framework.json")
            val frameworkZip = File(unzipDir, "framework.zip")
            // A parse error, or a response whose data is null, throws at the data!! below and is
            // handled by the catch with code 9999.
            val infoResponse = gSon.fromJson<ApiResponse<FrameworkInfo>>(FileUtil.readFileToString(frameworkJson),
                object : TypeToken<ApiResponse<FrameworkInfo>>() {}.type)
            Log.d("FinStoreImpl", "framework version:${infoResponse.data!!.version}")
            store.frameworkManager.checkFrameworkUpdate(
                infoResponse.data!!.version,
                infoResponse.data!!.downMd5
            ) { needUpdate ->
                Log.d("FinStoreImpl", "needUpdate:$needUpdate")
                // When no update is needed, nothing is copied and the json's version is still
                // reported as success.
                if (needUpdate) {
                    //需要下载，复制压缩文件到路径
                    val destPath = AppletStorageHelper.getFrameworkArchivesPath(
                        store.application,
                        store.storeConfig.storeName
                    )
                    val destFile = File(destPath)
                    if (!destFile.exists()) {
                        try {
                            destFile.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The archive file name is built from the json's version and sequence and
                    // placed under the archive folder created above.
                    val fullPath = store.frameworkManager.buildArchivePath(
                        destPath, store.frameworkManager.buildArchiveFileName(
                            infoResponse.data!!.version,
                            infoResponse.data!!.sequence
                        )
                    )
                    FileUtil.copyFile(
                        frameworkZip.absolutePath,
                        fullPath
                    )
                    Log.d("FinStoreImpl", "copy framework:$fullPath")
                    //解压
                    store.frameworkManager.unzipFramework(infoResponse.data,
                        object : FrameworkManager.UnzipListener {
                            override fun onSuccess() {
                                Log.d("FinStoreImpl", "unzip framework success")
                                FileUtil.deleteRecursively(unzipDir)
                                callback.onSuccess(infoResponse.data!!.version)
                            }

                            override fun onFailure() {
                                Log.e("FinStoreImpl", "unzip framework fail")
                                FileUtil.deleteRecursively(unzipDir)
                                callback.onError(0, "")
                            }
                        })
                } else {
                    FileUtil.deleteRecursively(unzipDir)
                    callback.onSuccess(infoResponse.data!!.version)
                }
            }
        } catch (exception: Exception) {
            // The try only covers code that runs before checkFrameworkUpdate returns, so an
            // exception thrown in a callback that arrives later is not caught here.
            Log.e("FinStoreImpl", "preloadFramework", exception)
            FileUtil.deleteRecursively(unzipDir)
            callback.onError(9999, "")
        }
    }
}
