/*
 * Fetches the latest framework description from the applet store, downloads the framework archive
 * when no matching local copy exists, and unzips it into a directory for that version.
 * getFrameworkInfo flattens a FinApplet into requestFrameworkInfo, which picks the plain or
 * encrypted store call; its nested checkInfo then chains hasValidFramework, downloadFrameworkSync
 * and unzipFramework in that order. Downloads go through one lazily created FinRequestManager:
 * downloadFrameworkSync registers a request whose callback runs downloadFramework, each failure
 * branch hands a re-run to scheduleRetry, and success hands the file to enqueueFile. Archives are
 * named framework-<version>[-<sequence>].zip in the store's archive directory, and matchesVersion,
 * hasValidFramework and UnzipTask all depend on that naming. requestFrameworkInfo catches any
 * Throwable and returns it as an ApiError inside a TaskResult.
 */
package app.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import applet.store.api.createAppletStoreApi
import applet.store.api.createAppletStoreApiAlt
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.xlog.NetworkLogger
import app.display.addHttpLoggingInterceptor
import app.display.sslSocketCompat
import app.display.addCommonHeaders
import app.applet.event.AppletEventCallback
import app.ids.StringIds
import app.launch.TaskResult
import okhttp3.OkHttpClient
import okhttp3.Request
import app.request2.FinRequest
import app.request2.FinRequestManager
import app.util.FileUtil
import app.util.StorageUtil
import app.util.StreamCloser
import app.util.unzip
import app.util.UrlUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * The application supplies strings and storage paths, the store config supplies server address,
 * store name, keys and the encryption switch, and trace, when present, receives the progress
 * events named in checkInfo.
 */
internal class FrameworkManager2(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val trace: AppletEventCallback?,
) {

    /**
     * Built on first use by downloadFramework, so info requests that end without a download never
     * create it; debug mode only decides whether the logging interceptor is added.
     */
    private val httpClientLazy = lazy {
        OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS).writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    private fun getHttpClient() = httpClientLazy.value

    /**
     * One manager per instance, so addRequest, onRequestFailure and onRequestSuccess in
     * downloadFrameworkSync, scheduleRetry and enqueueFile all act on the same object.
     */
    private val finRequestManagerLazy = lazy { FinRequestManager<File>() }
    private fun getFinRequestManager() = finRequestManagerLazy.value

    /**
     * Only UnzipTask takes this, and unzipFramework builds UnzipTask without one, so the path
     * through this class never calls either method.
     */
    interface Callback {
        fun onFailure()
        fun onSuccess()
    }

    /**
     * Null id, version, type, group and framework version become empty strings; sequence and the
     * gray-release flag pass through unchanged. The store call and the download both block the
     * calling thread, so this must run off the main thread.
     */
    @SuppressLint("CheckResult")
    fun getFrameworkInfo(finApplet: FinApplet, debugMode: Boolean): TaskResult<FrameworkInfo, ApiError> {
        return requestFrameworkInfo(
            finApplet.id ?: "",
            finApplet.version ?: "",
            finApplet.sequence,
            finApplet.appletType ?: "",
            finApplet.inGrayRelease,
            finApplet.groupId ?: "",
            finApplet.frameworkVersion ?: "",
            debugMode
        )
    }

    private fun requestFrameworkInfo(
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        debugMode: Boolean
    ): TaskResult<FrameworkInfo, ApiError> {
        // Steps run in a fixed order and stop at the first failure: version check, link check,
        // local-copy check, download, unzip. Each failure returns a null value with an ApiError
        // carrying an empty code and a localized message.
        fun checkInfo(info: FrameworkInfo?): TaskResult<FrameworkInfo, ApiError> {
            if (info == null || info.version.isNullOrBlank()) {
                return TaskResult(null, ApiError("", application.getString(StringIds.frameworkVersionInvalid)))
            }
            val version = info.version

            val downUrl = info.downUrl
            if (downUrl.isBlank()) {
                return TaskResult(null, ApiError("", application.getString(StringIds.frameworkLinkInvalid)))
            }

            // hasValidFramework returns false when an archive with this version and the same MD5
            // is already stored, so the info is returned at once and neither download nor unzip
            // runs.
            if (!hasValidFramework(version, info.downMd5)) {
                return TaskResult(info, null)
            }

            // downUrl可能只返回路径，需要拼接域名
            val url = if (!URLUtil.isNetworkUrl(downUrl)) finStoreConfig.apiServer + downUrl else downUrl
            // checkInfo passes this same directory as archiveDir, and downloadFramework and
            // UnzipTask resolve it with the same StorageUtil call, so the written file is the one
            // later scanned.
            val frameworkArchivesPath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)

            trace?.onAppletEvent("download_framework_start", debugMode)
            val result = downloadFrameworkSync(
                url = url,
                md5 = info.downMd5,
                version = version,
                sequence = info.sequence,
                archiveDir = frameworkArchivesPath,
                appId = appId,
                appletVersion = appletVersion,
                appletSequence = appletSequence,
                appletType = appletType,
                inGrayRelease = inGrayRelease,
                groupId = groupId
            )
            // An empty result means no usable file came back; the download's own error is passed
            // on unchanged and no unzip is tried.
            if (result.isEmpty) {
                return TaskResult(null, result.error)
            }
            // packageSize is File.length(), the archive size in bytes.
            trace?.onAppletEvent("download_framework_done", debugMode, mapOf("packageSize" to result.value?.length()))

            trace?.onAppletEvent("unzip_framework_start", debugMode)
            // unzipFramework does not take the downloaded file; it rescans the archive directory
            // and picks an archive by version and sequence.
            return if (unzipFramework(info)) {
                trace?.onAppletEvent("unzip_framework_done", debugMode, mapOf("packageSize" to result.value?.length()))
                TaskResult(info, null)
            } else {
                TaskResult(null, ApiError("", application.getString(StringIds.frameworkUnzipFailed)))
            }
        }

        // Only the encrypted path uses this value: it is sent with the request and must come back
        // inside the decrypted payload, which ties the answer to this request.
        val uuid = UUID.randomUUID().toString()

        trace?.onAppletEvent("get_framework_info_start", debugMode)
        return try {
            // encryptServerData chooses between the plain endpoint and the V2 endpoint whose
            // payload must be decrypted with sdkSecret.
            if (!finStoreConfig.encryptServerData) {
                // The whole store config is serialized to JSON and passed as the first argument;
                // the second argument is empty and groupId is the third.
                val call = createAppletStoreApi().getLatestFrameworkInfo(
                    gSon.toJson(finStoreConfig), "", groupId,
                    sdkVer = "2.40.3"
                )
                NetworkLogger.logCall(call, appId)
                val response = call.execute()
                NetworkLogger.logResponse(response, appId, call.request().url().toString())
                // A successful response with no data yields getFrameworkInfoFailed and, unlike an
                // HTTP failure, records no network event.
                if (response.isSuccessful) {
                    val info = response.body()?.data
                    if (info != null) {
                        trace?.onAppletEvent("get_framework_info_done", debugMode)
                        checkInfo(info)
                    } else {
                        TaskResult(null, ApiError("", application.getString(StringIds.getFrameworkInfoFailed)))
                    }
                } else {
                    // The error body is parsed as an ApiError and given the HTTP status, so
                    // callers can tell server codes apart.
                    val error = gSon.fromJson(response.errorBody()?.string(), ApiError::class.java).apply { httpStatusCode = response.code() }
                    // The reported URL is the fixed latest-basic-pack endpoint on apiServer, not
                    // the URL actually called.
                    reportEvent(
                        appId,
                        appletVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        finStoreConfig.apiServer + "runtime/latest-basic-pack",
                        error.getErrorMsg(application)
                    )
                    TaskResult(null, error)
                }
            } else {
                val call = createAppletStoreApiAlt().getLatestFrameworkInfoV2(
                    gSon.toJson(finStoreConfig), "", groupId,
                    sdkVer = "2.40.3", uuid = uuid
                )
                NetworkLogger.logCall(call, appId)
                val response = call.execute()
                NetworkLogger.logResponse(response, appId, call.request().url().toString())

                val success = response.isSuccessful
                val data = response.body()
                // Unlike the plain path, a successful status with a missing body is handled the
                // same way as an HTTP failure.
                if (!success || data == null) {
                    val error = gSon.fromJson(response.errorBody()?.string(), ApiError::class.java).apply {
                        httpStatusCode = response.code()
                    }
                    reportEvent(
                        appId,
                        appletVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        finStoreConfig.apiServer + "runtime/latest-basic-pack",
                        error.getErrorMsg(application)
                    )
                    TaskResult(null, error)
                } else {
                    trace?.onAppletEvent("get_framework_info_done", debugMode)
                    // decryptInfo yields a wrapper whose uuid is compared below and whose data is
                    // the FrameworkInfo.
                    val info = data.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                    // A payload that fails to decrypt or carries another request's uuid is
                    // rejected as dataDecryptFailure.
                    if (info != null && info.uuid == uuid) {
                        checkInfo(info.data)
                    } else {
                        TaskResult(null, ApiError("", application.getString(StringIds.dataDecryptFailure)))
                    }
                }
            }
        } catch (t: Throwable) {
            val url = finStoreConfig.apiServer + "runtime/latest-basic-pack"
            reportEvent(
                appId,
                appletVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                frameworkVersion,
                groupId,
                url,
                t.message.orEmpty()
            )
            TaskResult(null, ApiError(t.localizedMessage ?: "", t.localizedMessage ?: ""))
        }
    }

    private fun downloadFrameworkSync(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archiveDir: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String
    ): TaskResult<File, ApiError> {
        FinAppTrace.d("FrameworkManagerSync", "downloadFrameworkSync")

        // A blank URL fails at once with frameworkLinkInvalid, before any request reaches the
        // manager.
        if (url.isBlank()) {
            return TaskResult(null, ApiError("", application.getString(StringIds.frameworkLinkInvalid)))
        }

        // Common headers come from sdkKey, fingerprint and cryptType; organId carries the group
        // id.
        val request = Request.Builder().let {
            it.addCommonHeaders(
                
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
        }.addHeader("organId", groupId)
            .url(url).build()

        // The same FinRequest is passed to downloadFramework, scheduleRetry and enqueueFile, so
        // the manager sees one object through retries and success.
        val finRequest = FinRequest<File>(url, request)
        var result: TaskResult<File, ApiError>? = null
        // The callback stores downloadFramework's result in result; this method returns only what
        // has been stored by the time addRequest returns.
        getFinRequestManager().addRequest(finRequest) {
            result = downloadFramework(
                url,
                md5,
                version,
                sequence,
                archiveDir,
                appId,
                appletVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                groupId,
                finRequest
            )
        }

        // When the callback has stored nothing, an ApiError whose code is this fixed text and
        // whose message is empty is returned.
        return result ?: TaskResult(null, ApiError("Null file of downloadFrameworkSync", ""))
    }

    /**
     * Streams the response body into archiveDir, checks the MD5, and on every failure both calls
     * scheduleRetry with a distinct code and returns an error.
     */
    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archiveDir: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ): TaskResult<File, ApiError> {
        return try {
            NetworkLogger.logDownloadStart(appId, url)
            val response = getHttpClient().newCall(finRequest.request).execute()
            // Any status other than 200, including other 2xx codes, is treated as a failed
            // download.
            if (response.code() != 200) {
                response.close()
                val msg = response.message() ?: ""
                NetworkLogger.logDownloadResult(false, appId, url, null, msg)
                FinAppTrace.d("FrameworkManagerSync", msg)
                // Code -5 marks a non-200 response; -4, -3 and -6 below mark an MD5 mismatch, a
                // missing file and an exception.
                scheduleRetry(
                    -5,
                    "基础库下载失败，$msg",
                    url,
                    md5,
                    version,
                    sequence,
                    archiveDir,
                    appId,
                    appletVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
                // The framework version is passed in the slot requestFrameworkInfo fills with the
                // applet's frameworkVersion.
                reportEvent(
                    appId,
                    appletVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    version,
                    groupId,
                    url,
                    msg
                )
                val error = ApiError("", "基础库下载失败，$msg").apply { httpStatusCode = response.code() }
                return TaskResult(null, error)
            }

            // A mkdirs failure is only printed; opening the output file then throws an IOException
            // and the missing-file branch below runs.
            val dir = File(StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName))
            if (!dir.exists())
                try {
                    dir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            // For version 2.1 and sequence 5 this is archiveDir/framework-2.1-5.zip; a negative
            // sequence is written as 0.
            val filePath = buildArchivePath(archiveDir, buildArchiveFileName(version, sequence))

            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            var file: File? = null
            try {
                // A null body throws here; the inner catch handles only IOException, so the outer
                // catch takes it as a -6 failure after finally closes the streams.
                inputStream = response.body()!!.byteStream()
                file = File(filePath)
                fileOutputStream = FileOutputStream(file)
                val buffer = ByteArray(4096)
                var len: Int
                // read returns -1 at end of stream, so the loop copies the body in 4 KB chunks
                // until then.
                while ((inputStream.read(buffer).also { len = it }) >= 0) {
                    fileOutputStream.write(buffer, 0, len)
                }
                fileOutputStream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                NetworkLogger.logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                file?.delete()
                file = null
            } finally {
                // Both streams are closed on every path, including when either is still null.
                StreamCloser.close(inputStream, fileOutputStream)
            }

            if (file != null) {
                // An empty md5 skips the check, so any downloaded file is accepted.
                if (md5.isNotEmpty() && FileUtil.getMd5(file) != md5) {
                    NetworkLogger.logDownloadResult(false, appId, url, file.name, application.getString(StringIds.frameworkMd5Failed))
                    scheduleRetry(
                        -4,
                        application.getString(StringIds.frameworkMd5Failed),
                        url,
                        md5,
                        version,
                        sequence,
                        archiveDir,
                        appId,
                        appletVersion,
                        appletSequence,
                        appletType,
                        inGrayRelease,
                        groupId,
                        finRequest
                    )
                    val error = ApiError("", application.getString(StringIds.frameworkMd5Failed))
                    return TaskResult(null, error)
                }
                NetworkLogger.logDownloadResult(true, appId, url, file.name, null)
                // The file goes to the manager as a success before being returned to
                // downloadFrameworkSync.
                enqueueFile(finRequest, file)
                TaskResult(file, null)
            } else {
                scheduleRetry(
                    -3,
                    application.getString(StringIds.frameworkFileNotExist),
                    url,
                    md5,
                    version,
                    sequence,
                    archiveDir,
                    appId,
                    appletVersion,
                    appletSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
                val error = ApiError("", application.getString(StringIds.frameworkFileNotExist))
                TaskResult(null, error)
            }
        } catch (t: Exception) {
            t.printStackTrace()
            val msg = t.localizedMessage
            NetworkLogger.logDownloadResult(false, appId, url, null, msg)
            FinAppTrace.d("FrameworkManagerSync", msg)
            scheduleRetry(-6, "基础库下载失败，$msg", url, md5, version, sequence, archiveDir, appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, finRequest)
            TaskResult(null, ApiError.withError(application.getString(StringIds.launchTitleNetException)))
        }
    }

    /**
     * Hands the manager an error code, message, the request and a lambda that reruns
     * downloadFramework with the request the manager supplies; whether and when it runs is decided
     * by FinRequestManager.
     */
    private fun scheduleRetry(
        errorCode: Int,
        errorMsg: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archiveDir: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        getFinRequestManager().onRequestFailure(errorCode, errorMsg, finRequest) {
            downloadFramework(
                url,
                md5,
                version,
                sequence,
                archiveDir,
                appId,
                appletVersion,
                appletSequence,
                appletType,
                inGrayRelease,
                groupId,
                it
            )
        }
    }

    /**
     * Only applets whose type is exactly "release" are recorded; every other type, including an
     * empty one, returns without recording.
     */
    private fun reportEvent(
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        version: String,
        groupId: String,
        url: String,
        msg: String
    ) {
        if (appletType != "release") {
            return
        }
        // apiServer is stored alongside the failing URL, and the timestamp is the time of
        // reporting.
        eventRecorder.insertNetworkEvent(
            appId,
            appletVersion,
            appletSequence,
            inGrayRelease,
            version,
            groupId,
            finStoreConfig.apiServer,
            url,
            msg,
            System.currentTimeMillis()
        )
    }

    /**
     * The 10L value goes to onRequestSuccess unchanged with the finished file.
     */
    private fun enqueueFile(finRequest: FinRequest<File>, file: File) {
        getFinRequestManager().onRequestSuccess(finRequest, file, 10L)
    }

    /**
     * Version 2.1 with sequence 5 gives framework-2.1-5.zip, with -3 gives framework-2.1-0.zip,
     * and with null gives framework-2.1.zip.
     */
    fun buildArchiveFileName(frameworkVersion: String, newSequence: Int?): String {
        return if (newSequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-" + max(newSequence, 0) + ".zip"
        }
    }

    /**
     * Joins with a single slash and no normalization, so a trailing slash in archivePath yields a
     * double slash.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    /**
     * Builds a new UnzipTask without a callback on each call, so the result rests only on whether
     * unzip threw.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        return UnzipTask(application, finStoreConfig, frameworkInfo).unzip()
    }

    /**
     * Resolves the extraction target and the archive directory once in init, from the store name
     * and the framework version.
     */
    private class UnzipTask(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: Callback? = null
    ) {
        private val unzipTargetPath: String
        private val storePath: String

        init {
            // The target depends on the version, so different framework versions extract into
            // separate directories.
            val unzipPath = StorageUtil.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version)
            unzipTargetPath = unzipPath.absolutePath
            storePath = StorageUtil.getFrameworkArchivesPath(context, finStoreConfig.storeName)
        }

        fun unzip(): Boolean {
            // This prefers the archive matching the version and sequence, then any archive matching
            // the version. If the version is blank or nothing matches, it falls back to the first
            // file listed, whatever its version.
            val framework = File(storePath).let { if (it.exists()) it.listFiles() else null }
                ?.takeIf { it.isNotEmpty() }
                ?.let { files ->
                    val version = frameworkInfo.version
                    (if (version.isNotBlank())
                        files.firstOrNull { it.name == "framework-$version-" + max(frameworkInfo.sequence, 0) + ".zip" }
                            ?: files.firstOrNull { matchesVersion(it.name, version) }
                    else null)
                        ?: files.firstOrNull()
                }

            // Null covers a missing directory, an unreadable listing and an empty directory; each
            // returns false before any unzip.
            if (framework == null) {
                return false
            }

            FinAppTrace.d("FrameworkManagerSync", "unzip start")
            // True means unzip returned without throwing. The outcome reported to the
            // callback is separate, and unzipFramework passes no callback.
            return runCatching {
                // The third argument is the URL-encoded version with a fixed prefix and the fourth
                // is null; the listener only logs and forwards to the optional callback.
                app.util.unzip(
                    framework.absolutePath,
                    unzipTargetPath,
                    UrlUtils.encode("miniprogram" + frameworkInfo.version),
                    null,
                    object : app.util.Callback {
                        override fun onFailure(s: String) {
                            FinAppTrace.d("FrameworkManagerSync", "onFailure : $s")
                            callback?.onFailure()
                        }

                        override fun onStarted() {
                            FinAppTrace.d("FrameworkManagerSync", "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d("FrameworkManagerSync", "onSuccess")
                            callback?.onSuccess()
                        }
                    }
                )
                true
            }.getOrElse {
                false
            }
        }
    }

    // 返回true表示本地没有该版本或MD5不一致，需要重新下载
    fun hasValidFramework(frameworkVersion: String, downMd5: String): Boolean {
        // The archive directory is scanned by name and MD5 alone, so only files following the
        // buildArchiveFileName pattern can match.
        val frameworkDir = File(StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName))
        val oldFrameworks = frameworkDir.listFiles()
        // listFiles returns null for a missing or unreadable directory; that and an empty
        // directory both mean the archive must be downloaded.
        if (oldFrameworks == null || oldFrameworks.isEmpty()) {
            return true
        }
        for (oldFile in oldFrameworks) {
            // Any file matching the version whose MD5 equals downMd5 is a usable local copy.
            if (matchesVersion(oldFile.name, frameworkVersion) && FileUtil.getMd5(oldFile) == downMd5) {
                return false
            }
        }
        // No file matched both version and MD5, so true tells checkInfo to download.
        return true
    }

    private companion object {
        /**
         * framework-2.1.zip matches version 2.1 through the first test; framework-2.1-5.zip
         * matches because the text before its last hyphen is framework-2.1. A version with a
         * hyphen works too: framework-2.1-beta-3.zip matches 2.1-beta.
         */
        fun matchesVersion(fileName: String, frameworkVersion: String) =
            fileName == "framework-$frameworkVersion.zip" || fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
    }
}
