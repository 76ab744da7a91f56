/*
 * Fetches full applet archives and their subpackages over HTTP, saves them under the storage
 * helper's archive path, checks their MD5 and hands each file back through FinRequestManager.
 * Public entry points flatten a FinApplet or FinAppInfo into plain fields, build an OkHttp request
 * with common headers and an organId header, and register it with finRequestManager along with a
 * lambda that starts the transfer. Asynchronous transfers write bytes on OkHttp's callback thread,
 * then post a Runnable to the main looper that verifies the file and either delivers it or reports
 * a failure code with a lambda that re-issues the download. downloadAppletBlocking does the same
 * work on the caller's thread and returns a TaskResult. The class also judges whether a cached
 * applet is intact and deletes archives left over from other versions.
 */
package app.store

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.display.FileUtils
import app.display.sslSocketCompat
import app.display.addHttpLoggingInterceptor
import app.display.addCommonHeaders
import app.display.orElse
import app.ids.StringIds
import app.launch.TaskResult
import app.store3.AppletStore
import app.store3.StoreProvider
import app.util.AppletStorageHelper
import app.util.FileUtil
import app.util.StreamCloser
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import app.request2.FinRequest
import app.request2.FinRequestManager
import com.syvonix.xlog.AppletDownloadLog
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Downloads applet archives and subpackages from the store API.
 */
class AppletDownloader(
    private val application: Application,
    private val config: FinAppConfig,
    private val storeConfig: FinStoreConfig
) {
    /**
     * Main-looper handler; both download callbacks post their verification and delivery Runnables
     * here, so the MD5 check, the retry hand-off and deliverFile for asynchronous downloads all
     * run on the main thread rather than OkHttp's callback thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * OkHttpClient built on first access and then shared by every call; the 100-second connect,
     * read and write timeouts leave room for large archives, and request logging follows
     * config.isDebugMode.
     */
    private val clientLazy = lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(config.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * One FinRequestManager for all downloads: requests enter through addRequest, and the outcome
     * of each FinRequest goes back to it through deliverFile or one of the two retry helpers.
     */
    private val finRequestManagerLazy = lazy { FinRequestManager<File>() }

    /**
     * These getters force the lazies, so neither the client nor the manager is created until a
     * download or retry first needs it.
     */
    private val client get() = clientLazy.value

    private val finRequestManager get() = finRequestManagerLazy.value

    /**
     * Resolved through StoreProvider.getOrCreate on every access instead of being held in a field;
     * appletDao goes through this getter each time as well.
     */
    private val appletDatabase: StoreProvider
        get() = StoreProvider.getOrCreate(application)

    private val appletDao: AppletStore
        get() = appletDatabase.appletStore

    /**
     * Archive file name for a full package, e.g. appId "a1" gives "a1.zip"; findCachedApplet and
     * OldArchiveFilter look for the same name.
     */
    fun getAppletZipName(appId: String): String = "$appId.zip"

    /**
     * Joins with a single slash whether or not the directory ends in one: "/d/x/" or "/d/x" with
     * "a.zip" both give "/d/x/a.zip". removeSuffix strips only one trailing slash, so "/d/x//"
     * would keep one.
     */
    fun joinArchivePath(archivePath: String, archiveFileName: String): String {
        val base = archivePath.removeSuffix("/")
        return "$base/$archiveFileName"
    }

    /**
     * Starts an asynchronous subpackage download described by pkg, using the FinAppInfo fields for
     * the archive path, headers and event reporting; appInfo.isDalnoDex fills the dalnoDex slot
     * that the FinApplet entry points fill from inGrayRelease.
     */
    fun downloadPackage(appInfo: FinAppInfo, pkg: Package, cb: FinCallback<File>) {
        val appId = appInfo.appId.orEmpty()
        val appVersion = appInfo.appVersion.orEmpty()
        // -1 is the orElse fallback for sequence, the same default used by all four download entry
        // points.
        val sequence = appInfo.sequence.orElse(-1)
        val appType = appInfo.appType.orEmpty()
        val md5 = appInfo.md5.orEmpty()
        val isDalnoDex = appInfo.isDalnoDex
        val frameworkVersion = appInfo.frameworkVersion.orEmpty()
        val groupId = appInfo.groupId.orEmpty()
        enqueuePackageDownload(
            appId,
            appVersion,
            sequence,
            appType,
            md5,
            isDalnoDex,
            frameworkVersion,
            groupId,
            pkg,
            cb
        )
    }

    /**
     * Deletes archives in the applet's directory that do not match its current version and MD5;
     * listOldAppletArchives returns null when any required field or directory is missing, and that
     * null is passed to the trace and to FileUtils.deleteFiles as is.
     */
    fun cleanOldArchives(applet: FinApplet?) {
        val oldFiles = listOldAppletArchives(applet)
        FinAppTrace.d(
            "FinAppDownloader",
            "oldAppletArchiveFile : ${oldFiles?.map { it.absolutePath }}"
        )
        FileUtils.deleteFiles(oldFiles)
    }

    /**
     * Asynchronous full-archive download from applet.url. A blank URL fails at once with 11002 and
     * no request is built. Otherwise the request is registered with finRequestManager, and the
     * lambda given to addRequest starts the transfer through downloadAppletRequest; the file or
     * error reaches callback through the manager.
     */
    fun downloadApplet(applet: FinApplet, callback: FinCallback<File>) {
        val url = applet.url.orEmpty()
        if (url.isBlank()) {
            callback.onError(11002, application.getString(StringIds.applet_url_null))
            return
        }
        val appId = applet.id.orEmpty()
        val appVersion = applet.version.orEmpty()
        val sequence = applet.sequence.orElse(-1)
        val appType = applet.appletType.orEmpty()
        val md5 = applet.fileMd5.orEmpty()
        val dalnoDex = applet.inGrayRelease
        val frameworkVersion = applet.frameworkVersion.orEmpty()
        val groupId = applet.groupId.orEmpty()
        // Each request carries the store's common headers plus organId set to the applet's
        // groupId, which may be an empty string.
        val request = Request.Builder()
            .addCommonHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .addHeader("organId", groupId).url(url).build()
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.addRequest(finRequest) {
            downloadAppletRequest(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                finRequest
            )
        }
    }

    /**
     * Same subpackage flow as downloadPackage but fed from a FinApplet, so dalnoDex comes from
     * inGrayRelease and md5 from fileMd5; the URL fetched is pkg.fileUrl, not applet.url.
     */
    fun downloadAppletPackage(applet: FinApplet, pkg: Package, cb: FinCallback<File>) {
        val appId = applet.id.orEmpty()
        val appVersion = applet.version.orEmpty()
        val sequence = applet.sequence.orElse(-1)
        val appType = applet.appletType.orEmpty()
        val md5 = applet.fileMd5.orEmpty()
        val dalnoDex = applet.inGrayRelease
        val frameworkVersion = applet.frameworkVersion.orEmpty()
        val groupId = applet.groupId.orEmpty()
        enqueuePackageDownload(
            appId,
            appVersion,
            sequence,
            appType,
            md5,
            dalnoDex,
            frameworkVersion,
            groupId,
            pkg,
            cb
        )
    }

    /**
     * Compares the cached database record with the unzipped copy's info and returns true when that
     * info is missing or its version, type or MD5 differs from the record. With no usable cached
     * record the result is false. Example: record version "1.1" and unzipped version "1.0" give
     * true.
     */
    fun isAppletUpdateNeeded(appInfo: FinAppInfo): Boolean {
        val appId = appInfo.appId
        val cached = findCachedApplet(appId, appInfo.appType)
        if (cached != null) {
            val finStoreName = cached.finStoreName.orEmpty()
            val frameworkVersion = cached.frameworkVersion.orEmpty()
            val unzippedInfo = AppletStorageHelper.getUnzippedInfo(
                application,
                finStoreName,
                frameworkVersion,
                appId
            )
            if (unzippedInfo == null ||
                unzippedInfo.appVersion != cached.version ||
                unzippedInfo.appType != cached.appletType ||
                unzippedInfo.appMd5 != cached.fileMd5
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Loads the stored applet record and keeps it only while it still looks usable; a blank appId
     * or appType, or no stored record, gives null.
     */
    fun findCachedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank() || appType.isNullOrBlank()) return null
        var applet = appletDao.load(appId)
        if (applet == null) return null

        val packages = applet.packages
        if (packages == null || packages.isEmpty()) {
            // 全量包，校验文件路径
            val path = applet.path
            // A full package must name an existing file whose path holds "appId/appType" and ends
            // with the archive name, and must have a frameworkVersion. Example: appId "a1", type
            // "release" and an existing ".../a1/release/1.0/m/a1.zip" pass; the same path checked
            // for appId "a2" fails.
            if (path.isNullOrEmpty() ||
                applet.frameworkVersion == null ||
                !path.contains("$appId/$appType") ||
                !path.endsWith("$appId.zip") ||
                !File(path).exists()
            ) {
                applet = null
            }
        } else {
            // With subpackages only frameworkVersion is checked; the package files themselves are
            // not inspected here.
            if (applet.frameworkVersion == null) {
                applet = null
            }
        }
        return applet
    }

    /**
     * Synchronous counterpart of downloadApplet that returns a TaskResult instead of calling back.
     * It does network I/O on the calling thread through execute(), so on Android it must not run
     * on the main thread. result is written inside the addRequest lambda; if that lambda has not
     * run by the time addRequest returns, result is still null and the applet_file_null error is
     * returned.
     */
    fun downloadAppletBlocking(applet: FinApplet): TaskResult<File, ApiError> {
        val url = applet.url.orEmpty()
        if (url.isBlank()) {
            val message = application.getString(StringIds.applet_url_null)
            return TaskResult(null, ApiError.withError(message))
        }
        val appId = applet.id.orEmpty()
        val appVersion = applet.version.orEmpty()
        val sequence = applet.sequence.orElse(-1)
        val appType = applet.appletType.orEmpty()
        val md5 = applet.fileMd5.orEmpty()
        val dalnoDex = applet.inGrayRelease
        val frameworkVersion = applet.frameworkVersion.orEmpty()
        val groupId = applet.groupId.orEmpty()
        val request = Request.Builder()
            .addCommonHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .addHeader("organId", groupId).url(url).build()
        // Built without a callback, since the outcome goes back through the returned TaskResult.
        val finRequest = FinRequest<File>(url, request)
        var result: TaskResult<File, ApiError>? = null
        finRequestManager.addRequest(finRequest) {
            result = downloadAppletArchive(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                finRequest
            )
        }
        return result ?: TaskResult(null, ApiError.withError(application.getString(StringIds.applet_file_null)))
    }

    /**
     * Blocking transfer behind downloadAppletBlocking. Each failure is logged, passed to
     * retryAppletDownload with its own code (-5 non-200, -3 write failed, -4 MD5 mismatch, -2
     * anything thrown) and returned as a failed TaskResult. The retry lambda calls the
     * asynchronous downloadAppletRequest, so a re-issued download goes through the callback path,
     * not back through this method.
     */
    private fun downloadAppletArchive(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        finRequest: FinRequest<File>
    ): TaskResult<File, ApiError> {
        FinAppTrace.d("FinAppDownloader", "downloadApplet finRequest : $finRequest")
        try {
            AppletDownloadLog.onDownloadStart(appId, url)
            // execute() blocks until the response arrives; an exception from here on, including a
            // null body hit by the !! below or a failure while hashing, ends in the Throwable
            // catch.
            val response = client.newCall(finRequest.request).execute()
            if (response.code() != 200) {
                val error = response.body()?.string().getResponseError()
                // An unparsable error body leaves apiError null, so errorMsg is empty and the
                // returned TaskResult carries a null error.
                val apiError = if (error != null) ApiError(error.errcode, error.error) else null
                val errorMsg = apiError?.getErrorMsg(application).orEmpty()
                AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
                retryAppletDownload(
                    -5,
                    errorMsg,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
                )
                // Non-200 responses and thrown errors also record a network event for release
                // applets; write and MD5 failures do not.
                reportRelease(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    errorMsg
                )
                return TaskResult(null, apiError)
            }

            // AppletStorageHelper derives the directory from store name, app id, type, version and
            // MD5. A missing directory is created; if mkdirs fails without throwing, the problem
            // surfaces as an IOException when the file is opened below.
            val archivePath = AppletStorageHelper.getArchivePath(
                application,
                storeConfig.storeName,
                appId,
                appType,
                appVersion,
                md5
            )
            val archiveDir = File(archivePath)
            if (!archiveDir.exists()) {
                try {
                    archiveDir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val zipName = getAppletZipName(appId)
            // The full archive lands at <archivePath>/<appId>.zip, and FileOutputStream truncates
            // any earlier file of that name.
            val filePath = joinArchivePath(archivePath, zipName)
            var file: File? = null
            var fos: FileOutputStream? = null
            var inputStream: InputStream? = null
            try {
                inputStream = response.body()!!.byteStream()
                file = File(filePath)
                fos = FileOutputStream(file)
                // Copies in 4096-byte chunks until read returns -1; a zero-length read writes
                // nothing and loops again.
                val buffer = ByteArray(4096)
                while (true) {
                    val len = inputStream!!.read(buffer)
                    if (len < 0) break
                    fos.write(buffer, 0, len)
                }
                fos.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                AppletDownloadLog.onDownloadEnd(false, appId, url, file?.name, e.localizedMessage)
                file?.delete()
                file = null
            } finally {
                StreamCloser.close(inputStream, fos)
            }
            if (file == null) {
                val errorMsg = application.getString(StringIds.applet_file_null)
                retryAppletDownload(
                    -3,
                    errorMsg,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
                )
                return TaskResult(
                    null,
                    ApiError.withError(application.getString(StringIds.applet_file_null))
                )
            }
            // An empty expected MD5 skips verification; otherwise the whole file is hashed and
            // compared as a string with the applet's fileMd5.
            if (md5.isNotEmpty() && FileUtil.getMd5(file) != md5) {
                AppletDownloadLog.onDownloadEnd(
                    false, appId, url, file.name, application.getString(StringIds.applet_md5_failed)
                )
                val errorMsg = application.getString(StringIds.applet_md5_failed)
                retryAppletDownload(
                    -4,
                    errorMsg,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
                )
                return TaskResult(
                    null,
                    ApiError.withError(application.getString(StringIds.applet_md5_failed))
                )
            }
            AppletDownloadLog.onDownloadEnd(true, appId, url, file.name, null)
            // Success is reported to the manager through deliverFile as well as returned in the
            // TaskResult.
            deliverFile(finRequest, file)
            return TaskResult(file, null)
        } catch (t: Throwable) {
            val errorMsg = t.message.orEmpty()
            AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
            retryAppletDownload(
                -2,
                errorMsg,
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                finRequest
            )
            reportRelease(
                appId,
                appVersion,
                sequence,
                appType,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                errorMsg
            )
            return TaskResult(null, ApiError.withError(errorMsg))
        }
    }

    /**
     * Single success hand-off for the blocking path and both delivery tasks; the final argument 10
     * is passed to onRequestSuccess as is.
     */
    private fun deliverFile(finRequest: FinRequest<File>, file: File) {
        finRequestManager.onRequestSuccess(finRequest, file, 10)
    }

    /**
     * Reports a subpackage failure to the manager and supplies a lambda that re-issues the same
     * subpackage download with the FinRequest the manager passes in; whether and when that lambda
     * runs is decided by FinRequestManager.
     */
    private fun retrySubpackageDownload(
        code: Int,
        errorMsg: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        pkg: Package,
        url: String,
        fileName: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.onRequestFailure(code, errorMsg, finRequest) { retriedRequest ->
            downloadSubpackageRequest(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                pkg,
                url,
                fileName,
                retriedRequest
            )
        }
    }

    /**
     * Applet counterpart of retrySubpackageDownload; its lambda restarts through the asynchronous
     * downloadAppletRequest, also for failures raised by the blocking path.
     */
    private fun retryAppletDownload(
        code: Int,
        errorMsg: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.onRequestFailure(code, errorMsg, finRequest) { retriedRequest ->
            downloadAppletRequest(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                retriedRequest
            )
        }
    }

    /**
     * Records a network event only when appType is exactly "release", stamped with the store's API
     * server, the URL, the error text and the current wall-clock time.
     */
    private fun reportRelease(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errorMsg: String
    ) {
        if (appType == "release") {
            eventRecorder.insertNetworkEvent(
                appId,
                appVersion,
                sequence,
                dalnoDex,
                frameworkVersion,
                groupId,
                storeConfig.getApiServer(),
                url,
                errorMsg,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Starts one asynchronous subpackage transfer; OkHttp invokes SubpackageDownloadCallback on
     * its own dispatcher thread, not the caller's.
     */
    private fun downloadSubpackageRequest(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        pkg: Package,
        url: String,
        fileName: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d("FinAppDownloader", "downloadSubpackage finRequest : $finRequest")
        AppletDownloadLog.onDownloadStart(appId, url)
        client.newCall(finRequest.request).enqueue(
            SubpackageDownloadCallback(
                appId,
                url,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                pkg,
                fileName,
                finRequest
            )
        )
    }

    /**
     * Asynchronous full-archive transfer, used by downloadApplet and by every applet retry.
     */
    private fun downloadAppletRequest(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d("FinAppDownloader", "downloadApplet finRequest : $finRequest")
        AppletDownloadLog.onDownloadStart(appId, url)
        client.newCall(finRequest.request).enqueue(
            AppletDownloadCallback(
                appId,
                url,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                finRequest
            )
        )
    }

    /**
     * Validates a subpackage before any request is made: a blank fileUrl gives 11002, and the
     * target name comes from pkg.filename or else pkg.name plus ".zip", with 11003 when both are
     * blank. Example: filename null and name "sub1" give "sub1.zip".
     */
    private fun enqueuePackageDownload(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        dalnoDex: Boolean,
        frameworkVersion: String,
        groupId: String,
        pkg: Package,
        callback: FinCallback<File>
    ) {
        val fileUrl = pkg.fileUrl.orEmpty()
        if (fileUrl.isBlank()) {
            callback.onError(11002, "File url is blank")
            return
        }
        val fileName = if (pkg.filename.isNullOrBlank()) {
            if (pkg.name.isNullOrBlank()) {
                callback.onError(11003, "Filename is blank")
                return
            } else {
                "${pkg.name}.zip"
            }
        } else {
            pkg.filename!!
        }
        // Subpackages share the full archive's directory, so the chosen name is checked to stay
        // inside it; a name such as "../x.zip" fails with 11003 before any request is built.
        val archivePath = AppletStorageHelper.getArchivePath(
            application,
            storeConfig.storeName,
            appId,
            appType,
            appVersion,
            md5
        )
        if (!isWithinArchiveDir(archivePath, fileName)) {
            callback.onError(11003, "Filename is invalid")
            return
        }
        val request = Request.Builder()
            .addCommonHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .addHeader("organId", groupId).url(fileUrl).build()
        val finRequest = FinRequest(fileUrl, request, callback)
        finRequestManager.addRequest(finRequest) {
            downloadSubpackageRequest(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                pkg,
                fileUrl,
                fileName,
                finRequest
            )
        }
    }

    /**
     * Canonicalises both paths, which resolves ".." and symlinks, and requires the target to sit
     * strictly below the base. With base "/a/b": "p.zip" gives "/a/b/p.zip" and passes, "../c.zip"
     * gives "/a/c.zip" and fails, and an empty name resolves to "/a/b" itself and fails. Appending
     * the separator stops "/a/bc" from matching "/a/b". An IOException while canonicalising counts
     * as outside.
     */
    private fun isWithinArchiveDir(archivePath: String, fileName: String): Boolean {
        return try {
            val base = File(archivePath).canonicalFile
            val target = File(joinArchivePath(archivePath, fileName)).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Needs a non-null applet with a non-blank id, an existing app directory, and non-blank
     * appletType, version and fileMd5; any gap returns null. Only entries of the app directory
     * named exactly appletType are examined, each is passed through FileUtils.filterFile with
     * OldArchiveFilter, and null results are dropped.
     */
    private fun listOldAppletArchives(applet: FinApplet?): List<File>? {
        if (applet != null && !applet.id.isNullOrBlank()) {
            val appId = applet.id!!
            val appDir = AppletStorageHelper.getAppDir(application, storeConfig.storeName, appId)
            if (appDir.exists() && appDir.isDirectory) {
                applet.appletType?.takeIf { it.isNotBlank() }?.let { appletType ->
                    val files = appDir.listFiles(AppletTypeFilter(appletType))
                    if (files != null && files.isNotEmpty()) {
                        applet.version?.takeIf { it.isNotBlank() }?.let { version ->
                            applet.fileMd5?.takeIf { it.isNotBlank() }?.let { fileMd5 ->
                                val packages = applet.packages
                                val filter = OldArchiveFilter(packages, version, fileMd5, appId)
                                val oldFiles = files.map { FileUtils.filterFile(it, filter) }.filterNotNull()
                                FinAppTrace.d(
                                    "FinAppDownloader",
                                    "getOldAppletArchiveFiles ${oldFiles.map { it.absolutePath }}"
                                )
                                return oldFiles
                            }
                        }
                    }
                }
            }
            return null
        }
        return null
    }

    /**
     * Accepts a directory entry only when its name equals the applet type, e.g. "release", so
     * entries for other types are never passed to the old-archive filter.
     */
    private class AppletTypeFilter(private val appletType: String) : FilenameFilter {
        override fun accept(dir: File, name: String): Boolean = appletType == name
    }

    /**
     * accept returns true, meaning old, unless the absolute path contains the current version and
     * MD5 folders followed by the expected zip name. Example: version "1.2", fileMd5 "m", appId
     * "a1" and no packages: ".../1.2/m/a1.zip" is kept while ".../1.1/k/a1.zip" is accepted as
     * old.
     */
    private class OldArchiveFilter(
        private val packages: List<Package>?,
        private val version: String,
        private val fileMd5: String,
        private val appId: String
    ) : FileFilter {
        override fun accept(pathname: File): Boolean {
            if (packages.isNullOrEmpty()) {
                return !pathname.absolutePath.contains("$version/$fileMd5/$appId.zip")
            }
            // With subpackages the names kept are <pkg.name>.zip under the current version and
            // MD5, and matching any one package keeps the file; appId.zip is not among them, so
            // under this branch it is accepted as old even in the current folder.
            for (pkg in packages) {
                if (pathname.absolutePath.contains("$version/$fileMd5/${pkg.name}.zip")) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * OkHttp callback for one full-archive attempt; it holds the flattened fields so any failure
     * can rebuild the identical download through retryAppletDownload.
     */
    private inner class AppletDownloadCallback(
        private val appId: String,
        private val url: String,
        private val appVersion: String,
        private val sequence: Int,
        private val appType: String,
        private val md5: String,
        private val dalnoDex: Boolean,
        private val frameworkVersion: String,
        private val groupId: String,
        private val finRequest: FinRequest<File>
    ) : Callback {

        /**
         * Transport failure with no HTTP response: logged, retried with -2 and reported for
         * release applets, all on OkHttp's thread.
         */
        override fun onFailure(call: Call, e: IOException) {
            val errorMsg = e.message.orEmpty()
            AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
            retryAppletDownload(
                -2,
                errorMsg,
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                finRequest
            )
            reportRelease(
                appId,
                appVersion,
                sequence,
                appType,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                errorMsg
            )
        }

        /**
         * On 200 the body is written here on OkHttp's thread and the file, possibly null, is
         * posted to the main thread for checking; any other status is handled inline with code -5.
         */
        override fun onResponse(call: Call, response: Response) {
            val code = response.code()
            FinAppTrace.d("FinAppDownloader", "statusCode : $code")
            if (code == 200) {
                val archivePath = AppletStorageHelper.getArchivePath(
                    application,
                    storeConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val archiveDir = File(archivePath)
                if (!archiveDir.exists()) {
                    try {
                        archiveDir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val zipName = getAppletZipName(appId)
                val filePath = joinArchivePath(archivePath, zipName)
                var file: File? = null
                var fos: FileOutputStream? = null
                var inputStream: InputStream? = null
                try {
                    inputStream = response.body()!!.byteStream()
                    file = File(filePath)
                    fos = FileOutputStream(file)
                    val buffer = ByteArray(4096)
                    while (true) {
                        val len = inputStream!!.read(buffer)
                        if (len < 0) break
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    AppletDownloadLog.onDownloadEnd(false, appId, url, file?.name, e.localizedMessage)
                    file?.delete()
                    file = null
                } finally {
                    StreamCloser.close(inputStream, fos)
                }
                mainHandler.post(AppletFileDeliveryTask(file))
            } else {
                // Error body parsed as in downloadAppletArchive; an unparsable body leaves
                // errorMsg empty.
                val error = response.body()?.string().getResponseError()
                val apiError = if (error != null) ApiError(error.errcode, error.error) else null
                val errorMsg = apiError?.getErrorMsg(application).orEmpty()
                AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
                retryAppletDownload(
                    -5,
                    errorMsg,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    finRequest
                )
                reportRelease(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    errorMsg
                )
            }
        }

        /**
         * Runs on the main thread: a null file retries with -3 (its write failure was already
         * logged in the catch), a mismatch against md5 retries with -4, otherwise success is
         * logged and the file delivered.
         */
        private inner class AppletFileDeliveryTask(private val file: File?) : Runnable {
            override fun run() {
                if (file == null) {
                    val errorMsg = application.getString(StringIds.applet_file_null)
                    retryAppletDownload(
                        -3,
                        errorMsg,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        dalnoDex,
                        frameworkVersion,
                        groupId,
                        url,
                        finRequest
                    )
                } else if (md5.isNotEmpty() && FileUtil.getMd5(file) != md5) {
                    AppletDownloadLog.onDownloadEnd(
                        false, appId, url, file.name, application.getString(StringIds.applet_md5_failed)
                    )
                    val errorMsg = application.getString(StringIds.applet_md5_failed)
                    retryAppletDownload(
                        -4,
                        errorMsg,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        dalnoDex,
                        frameworkVersion,
                        groupId,
                        url,
                        finRequest
                    )
                } else {
                    AppletDownloadLog.onDownloadEnd(true, appId, url, file.name, null)
                    deliverFile(finRequest, file)
                }
            }
        }
    }

    /**
     * Subpackage twin of AppletDownloadCallback with its own codes: -3 transport failure, -6
     * non-200, -4 no file, -5 MD5 mismatch. md5 here is the applet's and only shapes the archive
     * path; the file itself is checked against pkg.fileMd5.
     */
    private inner class SubpackageDownloadCallback(
        private val appId: String,
        private val url: String,
        private val appVersion: String,
        private val sequence: Int,
        private val appType: String,
        private val md5: String,
        private val dalnoDex: Boolean,
        private val frameworkVersion: String,
        private val groupId: String,
        private val pkg: Package,
        private val fileName: String,
        private val finRequest: FinRequest<File>
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val errorMsg = e.message.orEmpty()
            AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
            retrySubpackageDownload(
                -3,
                errorMsg,
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                dalnoDex,
                frameworkVersion,
                groupId,
                pkg,
                url,
                fileName,
                finRequest
            )
            reportRelease(
                appId,
                appVersion,
                sequence,
                appType,
                dalnoDex,
                frameworkVersion,
                groupId,
                url,
                errorMsg
            )
        }

        override fun onResponse(call: Call, response: Response) {
            val code = response.code()
            FinAppTrace.d("FinAppDownloader", "statusCode : $code")
            if (code == 200) {
                val archivePath = AppletStorageHelper.getArchivePath(
                    application,
                    storeConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val archiveDir = File(archivePath)
                if (!archiveDir.exists()) {
                    try {
                        archiveDir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Written to <archivePath>/<fileName>, the name already checked by
                // isWithinArchiveDir.
                val filePath = joinArchivePath(archivePath, fileName)
                var file: File? = null
                var fos: FileOutputStream? = null
                var inputStream: InputStream? = null
                try {
                    inputStream = response.body()!!.byteStream()
                    file = File(filePath)
                    fos = FileOutputStream(file)
                    val buffer = ByteArray(4096)
                    while (true) {
                        val len = inputStream!!.read(buffer)
                        if (len < 0) break
                        fos.write(buffer, 0, len)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    AppletDownloadLog.onDownloadEnd(false, appId, url, file?.name, e.localizedMessage)
                    file?.delete()
                    file = null
                } finally {
                    StreamCloser.close(inputStream, fos)
                }
                // The package's own MD5 is captured now; an empty value makes
                // SubpackageDeliveryTask skip the check.
                mainHandler.post(SubpackageDeliveryTask(file, pkg.fileMd5.orEmpty()))
            } else {
                val error = response.body()?.string().getResponseError()
                val apiError = if (error != null) ApiError(error.errcode, error.error) else null
                val errorMsg = apiError?.getErrorMsg(application).orEmpty()
                AppletDownloadLog.onDownloadEnd(false, appId, url, null, errorMsg)
                retrySubpackageDownload(
                    -6,
                    errorMsg,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    md5,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    pkg,
                    url,
                    fileName,
                    finRequest
                )
                reportRelease(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    dalnoDex,
                    frameworkVersion,
                    groupId,
                    url,
                    errorMsg
                )
            }
        }

        /**
         * Main-thread check and hand-off for one subpackage file, mirroring AppletFileDeliveryTask
         * but with fixed English messages instead of string resources.
         */
        private inner class SubpackageDeliveryTask(
            private val file: File?,
            private val expectedMd5: String
        ) : Runnable {
            override fun run() {
                if (file == null) {
                    retrySubpackageDownload(
                        -4,
                        "Subpackage file is null",
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        dalnoDex,
                        frameworkVersion,
                        groupId,
                        pkg,
                        url,
                        fileName,
                        finRequest
                    )
                } else if (expectedMd5.isNotEmpty() && FileUtil.getMd5(file) != expectedMd5) {
                    AppletDownloadLog.onDownloadEnd(false, appId, url, file.name, "Subpackage file md5 check failed")
                    retrySubpackageDownload(
                        -5,
                        "Subpackage file md5 check failed",
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        md5,
                        dalnoDex,
                        frameworkVersion,
                        groupId,
                        pkg,
                        url,
                        fileName,
                        finRequest
                    )
                } else {
                    AppletDownloadLog.onDownloadEnd(true, appId, url, file.name, null)
                    deliverFile(finRequest, file)
                }
            }
        }
    }

    companion object
}
