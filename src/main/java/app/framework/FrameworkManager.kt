/*
 * Fetches the latest framework package description from the applet store, downloads the package
 * archive when no matching local copy exists, and unpacks it for the running applet. Control moves
 * through callbacks: the info request feeds onFrameworkInfoReady, which calls
 * checkFrameworkUpdate, then downloadFramework, and then unzipFramework. Only after these steps
 * does the caller's onSuccess or onFailure run. Download attempts go through finRequestManager,
 * which receives both the success result and every failure, along with a lambda that can run the
 * download again. Archive file naming is shared by buildArchiveFileName, isFrameworkFile and
 * UnzipTask, so the three must stay consistent.
 */
package app.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import app.display.addHttpLoggingInterceptor
import app.display.sslSocketCompat
import app.display.addCommonHeaders
import app.display.UiThreadUtils
import app.applet.event.AppletEventCallback
import app.ids.StringIds
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.request2.FinRequest
import app.request2.FinRequestManager
import applet.store.api.createAppletStoreApi as appletStoreApi
import applet.store.api.createAppletStoreApiAlt as encryptedAppletStoreApi
import app.util.FileUtil
import app.util.StorageUtil
import app.util.StreamCloser
import app.util.Callback as UnZipCallback
import app.util.unzip
import app.util.UrlUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse

/**
 * The optional tracer gets a named progress event at each stage, tagged with updateNow. When it is
 * null, no events are emitted and the flow is otherwise unchanged.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val tracer: AppletEventCallback? = null,
) {
    /**
     * Created on first use. Each download is registered here, and the manager is later told of its
     * success or failure.
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * Built lazily, so the first download pays the setup cost. Connect, read and write timeouts
     * are each 100 seconds.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
        // Read once, when the client is first built. Changing isDebugMode after that does not
        // affect the logging interceptor.
        val debugMode = finAppConfig.isDebugMode

        return@lazy builder
            .addHttpLoggingInterceptor(debugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Public entry point. Null id, version, type, group and framework version fields are passed on
     * as empty strings so that the downstream code can use non-null parameters.
     */
    fun fetchFramework(
        finApplet: FinApplet,
        updateNow: Boolean,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String) -> Unit
    ) {
        fetchFrameworkInfo(
            finApplet.id ?: "",
            finApplet.version ?: "",
            finApplet.sequence,
            finApplet.appletType ?: "",
            finApplet.inGrayRelease,
            finApplet.groupId ?: "",
            finApplet.frameworkVersion ?: "",
            updateNow,
            onSuccess, onFailure
        )
    }

    /**
     * Sends the request for framework info, using the encrypted or the plain store API depending
     * on finStoreConfig.encryptServerData, and then drives the check, download and unzip chain.
     * Both branches report HTTP errors and transport failures to the caller as
     * framework_info_failed and log a network event. Exactly one of onSuccess or onFailure is
     * called along each path that finishes.
     */
    @SuppressLint("CheckResult")
    private fun fetchFrameworkInfo(
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        updateNow: Boolean,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Shared continuation for both API branches. It validates the info, then either reuses the
        // local archive or downloads and unzips a new one.
        val onFrameworkInfoReady: (FrameworkInfo?) -> Unit = { frameworkInfo ->
            if (frameworkInfo == null || frameworkInfo.version.isBlank()) {
                onFailure(application.getString(StringIds.framework_version_invalid))
            } else {
                val version = frameworkInfo.version
                val downUrl = frameworkInfo.downUrl
                // A blank download link fails immediately. No local check is made, even if a
                // matching archive is already stored.
                if (downUrl.isBlank()) {
                    onFailure(application.getString(StringIds.framework_link_invalid))
                } else {
                    // Runs off the calling thread. needDownload is false only when a local archive
                    // for this version has the same MD5 as downMd5.
                    checkFrameworkUpdate(version, frameworkInfo.downMd5) { needDownload ->
                        if (needDownload) {
                            val finalDownUrl =
                                if (!URLUtil.isNetworkUrl(downUrl)) {
                                    finStoreConfig.apiServer + downUrl
                                } else downUrl
                            // This is the same archive directory that checkFrameworkUpdate scans
                            // and UnzipTask reads from, so the downloaded file ends up where those
                            // two look.
                            val archivePath =
                                StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                            tracer?.onAppletEvent("download_framework_start", updateNow)
                            downloadFramework(
                                finalDownUrl, frameworkInfo.downMd5, version, frameworkInfo.sequence, archivePath,
                                appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId,
                                object : FinCallback<File> {
                                    override fun onSuccess(response: File) {
                                        FinAppTrace.d(TAG, "downloadFramework onSuccess")
                                        // packageSize is the byte length of the saved archive
                                        // file, taken after any MD5 check in downloadFrameworkFile
                                        // has passed.
                                        tracer?.onAppletEvent(
                                            "download_framework_done", updateNow, mapOf(
                                                "packageSize" to response.length(),
                                            )
                                        )
                                        tracer?.onAppletEvent("unzip_framework_start", updateNow)
                                        // Unzipping always runs after a fresh download, even
                                        // though the archive was just checked. The caller's
                                        // onSuccess waits until the listener reports that the
                                        // unzip succeeded.
                                        unzipFramework(frameworkInfo, object : UnzipListener {
                                            override fun onSuccess() {
                                                tracer?.onAppletEvent(
                                                    "unzip_framework_done", updateNow, mapOf(
                                                        "packageSize" to response.length(),
                                                    )
                                                )
                                                onSuccess(frameworkInfo)
                                            }

                                            override fun onFailure() {
                                                onFailure(application.getString(StringIds.framework_unzip_failed))
                                            }
                                        })
                                    }

                                    // message is whatever text reached the FinCallback for this
                                    // download. It is passed straight to the caller and is not
                                    // replaced with a resource string.
                                    override fun onError(code: Int, message: String) {
                                        FinAppTrace.e(TAG, "downloadFramework : $code, $message")
                                        onFailure(message)
                                    }

                                    // Progress is not reported, because downloadFrameworkFile only
                                    // signals completion.
                                    override fun onProgress(progress: Int, status: String) {
                                    }
                                }
                            )
                        } else {
                            // The matching local archive is kept, and no unzip is started on this
                            // path.
                            onSuccess(frameworkInfo)
                        }
                    }
                }
            }
        }

        // Generated for each call. The encrypted branch compares it against the uuid inside the
        // decrypted payload so that only a response for this request is accepted.
        val uuid = UUID.randomUUID().toString()
        tracer?.onAppletEvent("get_framework_info_start", updateNow)
        // The store configuration is sent as JSON in both branches, with groupId sent as organId.
        if (finStoreConfig.encryptServerData) {
            encryptedAppletStoreApi().getLatestFrameworkInfoV2(
                gSon.toJson(finStoreConfig),
                "",
                organId = groupId,
                sdkVer = "2.40.3",
                uuid = uuid
            ).enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                override fun onResponse(
                    call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                    response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                        tracer?.onAppletEvent("get_framework_info_done", updateNow)
                        // Decryption uses sdkSecret. A null data field gives a null decrypt, which
                        // then fails the uuid comparison below.
                        val decrypt = body.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                        // Because uuid is never null, a null decrypt or a uuid mismatch both lead
                        // to data_decrypt_failure rather than framework_info_failed.
                        if (decrypt?.uuid == uuid) {
                            onFrameworkInfoReady.invoke(decrypt?.data)
                        } else {
                            onFailure(application.getString(StringIds.data_decrypt_failure))
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        // The error body can be read only once, so it is kept here and reused as
                        // the fallback message.
                        val errorBody = response.errorBody()?.string()
                        // When the parsed error text is null or blank, the raw error body text is
                        // used instead, so the log still carries the server's reply.
                        val error = getResponseError(errorBody)?.error.let {
                            if (it == null || it.isBlank()) errorBody else it
                        }
                        val throwable = Throwable(error)
                        FinAppTrace.e(TAG, "getFramework : ${throwable.localizedMessage}")
                        // The caller always receives the generic resource message. The detailed
                        // server error only goes to the log and to the recorded event.
                        onFailure(application.getString(StringIds.framework_info_failed))
                        // The event records the info endpoint path built from apiServer, not the
                        // download URL.
                        val api = finStoreConfig.apiServer + "runtime/latest-basic-pack"
                        recordFrameworkEvent(
                            appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, frameworkVersion, api, throwable.message ?: ""
                        )
                    }
                }

                // Transport failures such as timeouts or no connection end here. They produce the
                // same caller message and event as an HTTP error.
                override fun onFailure(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, "getFramework : ${t.localizedMessage}")
                    onFailure(application.getString(StringIds.framework_info_failed))
                    val api = finStoreConfig.apiServer + "runtime/latest-basic-pack"
                    recordFrameworkEvent(
                        appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, frameworkVersion, api, t.message ?: ""
                    )
                }
            })
        } else {
            // The plain branch has no uuid check. body.data goes straight to the shared
            // continuation, so a null data field becomes framework_version_invalid.
            appletStoreApi().getLatestFrameworkInfo(
                gSon.toJson(finStoreConfig),
                "",
                organId = groupId,
                sdkVer = "2.40.3"
            ).enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                override fun onResponse(
                    call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                    response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<FrameworkInfo>
                        tracer?.onAppletEvent("get_framework_info_done", updateNow)
                        onFrameworkInfoReady.invoke(body.data)
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()?.string()
                        val error = getResponseError(errorBody)?.error.let {
                            if (it == null || it.isBlank()) errorBody else it
                        }
                        val throwable = Throwable(error)
                        FinAppTrace.e(TAG, "getFramework : ${throwable.localizedMessage}")
                        onFailure(application.getString(StringIds.framework_info_failed))
                        val api = finStoreConfig.apiServer + "runtime/latest-basic-pack"
                        recordFrameworkEvent(
                            appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, frameworkVersion, api, throwable.message ?: ""
                        )
                    }
                }

                override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, "getFramework : ${t.localizedMessage}")
                    onFailure(application.getString(StringIds.framework_info_failed))
                    val api = finStoreConfig.apiServer + "runtime/latest-basic-pack"
                    recordFrameworkEvent(
                        appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, frameworkVersion, api, t.message ?: ""
                    )
                }
            })
        }
    }

    /**
     * Records a network failure through eventRecorder, including the time of the call in
     * milliseconds. Events are only written for applets whose type is exactly "release"; any other
     * type, including an empty string, is skipped.
     */
    private fun recordFrameworkEvent(
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        uri: String,
        message: String
    ) {
        if (appletType != "release") {
            return
        }
        eventRecorder.insertNetworkEvent(
            appId,
            appletVersion,
            appletSequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            uri,
            message,
            System.currentTimeMillis()
        )
    }

    /**
     * Guards the URL, builds the request with the SDK's common headers plus organId, and hands the
     * work to finRequestManager. Results reach callback through the FinRequest, not directly.
     */
    private fun downloadFramework(
        downUrl: String, downMD5: String,
        frameworkVersion: String, sequence: Int, frameworkFilePath: String,
        appId: String, appletVersion: String, appletSequence: Int, appletType: String,
        inGrayRelease: Boolean, groupId: String,
        callback: FinCallback<File>
    ) {
        // Error code 11002 is used for a blank link. The network codes used later are negative.
        if (downUrl.isBlank()) {
            callback.onError(11002, application.getString(StringIds.framework_link_invalid))
            return
        }

        // sdkKey, fingerprint and cryptType come from the store config, so every download carries
        // the same identity as the info request.
        val request = Request.Builder().addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        )
            .addHeader("organId", groupId)
            .url(downUrl)
            .build()
        // The FinRequest ties the URL, the built request and the callback together, and the
        // manager later reports the outcome against it.
        val finRequest = FinRequest<File>(downUrl, request, callback)
        // The download itself only starts when finRequestManager runs this lambda, so when the
        // request is queued or started is decided there.
        finRequestManager.addRequest(finRequest) {
            downloadFrameworkFile(
                downUrl, downMD5, frameworkVersion, sequence, frameworkFilePath,
                appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, finRequest
            )
        }
    }

    /**
     * Performs one download attempt for finRequest. Every failure goes through reportDownloadError
     * with its own code: -2 for a transport error, -3 for a write error, -4 for an MD5 mismatch,
     * -5 for a non-200 status, and -6 for an exception while enqueuing.
     */
    private fun downloadFrameworkFile(
        downUrl: String, downMD5: String,
        frameworkVersion: String, sequence: Int, frameworkFilePath: String,
        appId: String, appletVersion: String, appletSequence: Int, appletType: String,
        inGrayRelease: Boolean, groupId: String,
        finRequest: FinRequest<File>
    ) {
        try {
            // OkHttp runs the callbacks below on its own threads, so file writing and MD5 hashing
            // happen off the caller's thread.
            client.newCall(finRequest.request)
                .enqueue(object : Callback {
                    // Codes -2 and -5 also record a network event; the file-level failures -3 and
                    // -4 do not.
                    override fun onFailure(call: Call, e: IOException) {
                        val errorMsg = "${e.message ?: ""}"
                        FinAppTrace.d(TAG, "onFailure message : $errorMsg")
                        reportDownloadError(
                            -2, "基础库下载失败，$errorMsg", downUrl, downMD5, frameworkVersion,
                            sequence, frameworkFilePath, appId, appletVersion, appletSequence,
                            appletType, inGrayRelease, groupId, finRequest
                        )
                        recordFrameworkEvent(
                            appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId,
                            frameworkVersion, downUrl, errorMsg
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        FinAppTrace.d(TAG, "$code")
                        // Only an exact 200 counts as success. Other 2xx codes, such as 206, go to
                        // the -5 branch.
                        if (code == 200) {
                            // mkdirs failure is only printed. If the directory is still missing,
                            // the FileOutputStream below throws an IOException and the attempt
                            // ends as -3.
                            val filePath =
                                StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                            val fileDir = File(filePath)
                            if (!fileDir.exists()) {
                                try {
                                    fileDir.mkdirs()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            var inputStream: InputStream? = null
                            var fileOutputStream: FileOutputStream? = null
                            var file: File? = null
                            var resultFile: File? = null
                            try {
                                // The file is named from the version and sequence. For example,
                                // version "1.2.0" with sequence 3 becomes frameworkFilePath +
                                // "/framework-1.2.0-3.zip", and an existing file with that name is
                                // overwritten.
                                val responseBody = response.body()!!
                                inputStream = responseBody.byteStream()
                                file = File(
                                    buildArchivePath(
                                        frameworkFilePath,
                                        buildArchiveFileName(frameworkVersion, sequence)
                                    )
                                )
                                fileOutputStream = FileOutputStream(file)
                                val fileReader = ByteArray(4096)
                                // Copies the body in 4096-byte chunks until read returns -1. A
                                // partial write is only discarded when an IOException interrupts
                                // it.
                                while (true) {
                                    val len = inputStream.read(fileReader)
                                    if (len < 0) break
                                    fileOutputStream.write(fileReader, 0, len)
                                }
                                fileOutputStream.flush()
                                resultFile = file
                            } catch (e: IOException) {
                                e.printStackTrace()
                                // The half-written file is removed so that a truncated archive is
                                // not later matched by checkFrameworkUpdate or UnzipTask.
                                file?.delete()
                            } finally {
                                StreamCloser.close(inputStream, fileOutputStream)
                            }
                            // resultFile is set only after a complete write and flush, so null
                            // here means the copy failed.
                            if (resultFile == null) {
                                reportDownloadError(
                                    -3, application.getString(
                                        StringIds.framework_file_not_exist
                                    ),
                                    downUrl, downMD5, frameworkVersion, sequence, frameworkFilePath,
                                    appId, appletVersion, appletSequence, appletType,
                                    inGrayRelease, groupId, finRequest
                                )
                            } else {
                                // An empty expected MD5 skips verification. Otherwise a mismatch
                                // fails the attempt, and the downloaded file stays on disk.
                                if (downMD5.isNotEmpty()) {
                                    val newMd5 = FileUtil.getMd5(resultFile)
                                    if (newMd5 != downMD5) {
                                        reportDownloadError(
                                            -4, application.getString(
                                                StringIds.framework_md5_failed
                                            ),
                                            downUrl, downMD5, frameworkVersion, sequence, frameworkFilePath,
                                            appId, appletVersion, appletSequence, appletType,
                                            inGrayRelease, groupId, finRequest
                                        )
                                        return
                                    }
                                }
                                // The saved file is handed to the manager as the result, together
                                // with the value 10L.
                                finRequestManager.onRequestSuccess(finRequest, resultFile, 10L)
                            }
                        } else {
                            // The status message is used as the error detail. The response is
                            // closed because its body is not read on this path.
                            val msg = response.message() ?: ""
                            FinAppTrace.d(TAG, msg)
                            response.close()

                            reportDownloadError(
                                -5, "基础库下载失败，$msg", downUrl, downMD5, frameworkVersion,
                                sequence, frameworkFilePath, appId, appletVersion, appletSequence,
                                appletType, inGrayRelease, groupId, finRequest
                            )
                            recordFrameworkEvent(
                                appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId,
                                frameworkVersion, downUrl, msg
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            // Catches exceptions raised while creating or enqueuing the call, not ones raised
            // later inside the callbacks. No network event is recorded here.
            e.printStackTrace()
            val msg = e.localizedMessage
            FinAppTrace.d(TAG, msg)
            reportDownloadError(
                -6, "基础库下载失败，$msg", downUrl, downMD5, frameworkVersion,
                sequence, frameworkFilePath, appId, appletVersion, appletSequence,
                appletType, inGrayRelease, groupId, finRequest
            )
        }
    }

    /**
     * Sends the failure to finRequestManager together with a lambda that re-runs
     * downloadFrameworkFile. Every download parameter is carried through so that a later attempt
     * uses the same URL, MD5 and target path.
     */
    private fun reportDownloadError(
        code: Int, message: String, downUrl: String, md5: String, frameworkVersion: String,
        sequence: Int, frameworkFilePath: String, appId: String, appletVersion: String,
        appletSequence: Int, appletType: String, inGrayRelease: Boolean, groupId: String,
        finRequest: FinRequest<File>,
    ) {
        // The lambda receives the FinRequest that the manager supplies, which may differ from the
        // failed one.
        finRequestManager.onRequestFailure(code, message, finRequest) { nextFinRequest ->
            downloadFrameworkFile(
                downUrl, md5, frameworkVersion, sequence, frameworkFilePath,
                appId, appletVersion, appletSequence, appletType, inGrayRelease, groupId, nextFinRequest
            )
        }
    }

    /**
     * Starts extraction on AsyncTask's shared thread pool and returns at once. The outcome arrives
     * only through listener.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo, listener: UnzipListener?) {
        val setupTask = UnzipTask(application, finStoreConfig, frameworkInfo, listener)
        // With THREAD_POOL_EXECUTOR, several unzip tasks can run at the same time instead of being
        // queued one after another.
        setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Calls onComplete(false) only when an archive for frameworkVersion exists locally and its MD5
     * equals downMD5. A missing directory, an empty directory, no matching file, or a differing
     * MD5 all give true.
     */
    fun checkFrameworkUpdate(frameworkVersion: String, downMD5: String, onComplete: (Boolean) -> Unit) {
        FinAppTrace.d(TAG, "checkFrameworkUpdate : $frameworkVersion")
        // The listing and hashing run through UiThreadUtils.doAsync, so onComplete is called from
        // that async block.
        UiThreadUtils.doAsync(this) {
            val frameworkPath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
            val localFileList = File(frameworkPath).listFiles()
            // listFiles returns null when the directory does not exist, and that case falls
            // through to a download.
            if (!localFileList.isNullOrEmpty()) {
                for (localFile in localFileList) {
                    // Only the first matching file in listing order is hashed. Other copies for
                    // the same version are ignored, and the listing order is not sorted.
                    if (isFrameworkFile(localFile.name, frameworkVersion)) {
                        val md5 = FileUtil.getMd5(localFile)//文件md5
                        if (md5 == downMD5) {
                            FinAppTrace.d(TAG, "A framework with the same version already exists!")
                            onComplete(false)
                        } else {
                            FinAppTrace.d(TAG, "A framework with the same version md5 check failed")
                            onComplete(true)
                        }
                        return@doAsync
                    }
                }
            }
            // Reached when nothing matched, so a download is required.
            onComplete(true)
        }
    }

    /**
     * Joins the directory and file name with "/". The directory should not already end with a
     * separator.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return archivePath + "/" + archiveFileName
    }

    /**
     * A null sequence gives "framework-<version>.zip". Otherwise the sequence is clamped at 0, so
     * version "2.0" with sequence -1 gives "framework-2.0-0.zip". Both forms are accepted by
     * isFrameworkFile.
     */
    fun buildArchiveFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            val sequence = Math.max(sequence, 0)
            "framework-$frameworkVersion-$sequence.zip"
        }
    }

    /**
     * Completion callbacks for UnzipTask. The calls come from the unzip callback, not from
     * onPostExecute.
     */
    interface UnzipListener {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Chooses one archive from the archives directory and extracts it into the per-version
     * framework directory. Despite their names, archivePath holds the destination and extractDir
     * holds the source directory.
     */
    private class UnzipTask(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val listener: UnzipListener?
    ) : AsyncTask<String, Void, Boolean>() {
        /**
         * This is the destination directory for this framework version, computed once when the
         * task is built.
         */
        private val archivePath: String =
            StorageUtil.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath
        /**
         * This is the directory that downloads are written to and that the task searches for the
         * archive.
         */
        private val extractDir: String =
            StorageUtil.getFrameworkArchivesPath(context, finStoreConfig.storeName)

        /**
         * Returns false without calling the listener when no archive is found. Otherwise it
         * returns true as soon as unzip has been invoked, whatever that call reports.
         */
        override fun doInBackground(vararg params: String): Boolean {
            val extractDirFile = File(extractDir)
            var frameworkFile: File? = null
            if (extractDirFile.exists()) {
                val fileList = extractDirFile.listFiles()
                // Both a null listing and an empty listing mean there is nothing to extract.
                if (fileList == null || fileList.isEmpty()) {
                    frameworkFile = null
                } else {
                    val version = frameworkInfo.version
                    if (version.isBlank()) {
                        // With no version to match on, the first listed file is taken, whatever
                        // its name.
                        frameworkFile = fileList[0]
                    } else {
                        // Looks in order for the exact name that buildArchiveFileName produces,
                        // then for any file for the version, then for the first listed file. So
                        // version "1.2.0" with sequence 3 prefers "framework-1.2.0-3.zip".
                        val expectedName = "framework-$version-${Math.max(frameworkInfo.sequence, 0)}.zip"
                        frameworkFile = fileList.firstOrNull { it.name == expectedName }
                            ?: fileList.firstOrNull { isFrameworkFile(it.name, version) }
                            ?: fileList[0]
                    }
                }
            } else {
                frameworkFile = null
            }
            // The third argument to unzip is built by passing "miniprogram" plus the version
            // through UrlUtils.encode. The fourth argument is null.
            return if (frameworkFile != null) {
                FinAppTrace.d(TAG, "unzip start")
                unzip(
                    frameworkFile.absolutePath,
                    archivePath,
                    UrlUtils.encode("miniprogram${frameworkInfo.version}"),
                    null,
                    object : UnZipCallback {
                        override fun onStarted() {
                            FinAppTrace.d(TAG, "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d(TAG, "onSuccess")
                            listener?.onSuccess()
                        }

                        override fun onFailure(errMsg: String) {
                            FinAppTrace.d(TAG, "onFailure : $errMsg")
                            listener?.onFailure()
                        }
                    })
                // true here only means that unzip was called. Success or failure is reported
                // through listener.
                true
            } else {
                false
            }
        }

        /**
         * Nothing happens on the main thread when the task ends, so the Boolean result is not
         * used.
         */
        override fun onPostExecute(result: Boolean) {
        }
    }

    /**
     * Holds the log tag and the name matcher shared by checkFrameworkUpdate and UnzipTask.
     */
    private companion object {
        private const val TAG = "FrameworkManager"

        /**
         * Matches "framework-<version>.zip" exactly, or any name whose text before its last "-" is
         * "framework-<version>". For example, "framework-1.2.0-7.zip" matches version "1.2.0"
         * because the suffix "-7.zip" is dropped.
         */
        fun isFrameworkFile(fileName: String, frameworkVersion: String): Boolean =
            fileName == "framework-$frameworkVersion.zip" ||
                    fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
    }
}
