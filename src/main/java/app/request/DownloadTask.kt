/*
 * Downloads a URL with OkHttp into the applet's temp or user-data directory and reports progress,
 * response headers and the saved file path back to the applet. download() checks the parameters,
 * URL format, domain and target path, builds a per-call client with timeouts and a progress
 * listener, then stores the call in requests under its task id and enqueues it. The OkHttp
 * callbacks post results to the UI thread of the FinAppHomeActivity context and remove the entry
 * afterwards; cancel() and cancelAll() cancel calls through the same map, and the failure callback
 * then reports "abort".
 */
package app.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap
import app.display.FileUtils
import app.display.ignoreCertAuth
import app.display.setCookieJar
import app.util.ProgressListener
import app.util.OkHttpClientProvider
import app.util.StreamCloser
import app.util.addProgressResponseListener
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class DownloadTask(
    private val context: Context,
    private val mApiListener: ApiListener
) {

    /**
     * Upper bound and default for the connect, read and write timeouts, in milliseconds (60 000).
     */
    private val timeoutMillis = 60L * 1000

    /**
     * Live calls keyed by task id; concurrent because entries are added on the caller thread and
     * removed from OkHttp callback threads.
     */
    private val requests = ConcurrentHashMap<String, okhttp3.Call>()

    companion object {
    }

    /**
     * A cancelled call still reaches onFailure, which reports "abort"; clearing the map also stops
     * progress events, since they check for their task id.
     */
    fun cancelAll() {
        requests.forEach {
            it.value.cancel()
        }
        requests.clear()
    }

    /**
     * Unknown ids are ignored, because the lookup yields null and remove does nothing.
     */
    fun cancel(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Canonical resolution collapses ".." segments and symlinks before comparing, e.g. base
     * /data/usr with name "../x" gives /data/x and fails. The separator suffix also rejects the
     * base itself and siblings such as /data/usr2; an IOException yields false.
     */
    private fun isInsideDir(baseDir: String?, name: String): Boolean {
        return try {
            val base = File(baseDir.orEmpty()).canonicalFile
            val target = File(base, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Takes the first ';'-separated part containing "filename" and returns the text after its last
     * '=' with one pair of quotes stripped, e.g. attachment; filename="a.pdf" gives a.pdf. Returns
     * null when the header, the part or the '=' is missing.
     */
    private fun parseContentDisposition(response: okhttp3.Response): String? {
        val header = response.header("Content-Disposition") ?: return null
        val filenamePart = header.split(";").map { it.trim() }.firstOrNull { it.contains("filename") }
            ?: return null

        return filenamePart.split("=")
                .takeIf { it.size > 1 }
                ?.last()
                ?.removePrefix("\"")
                ?.removeSuffix("\"")
                ?.removePrefix("'")
                ?.removeSuffix("'")
    }

    /**
     * Preconditions: context must be a FinAppHomeActivity and mApiListener.appContext a
     * FinAppContextInner, since both are cast unchecked. Every validation failure returns through
     * callback before any request is built.
     */
    fun download(event: String, param: JSONObject, callback: ICallback) {
        val finStoreConfig = (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong yields 0 for a missing key, so an absent timeout becomes 60 000; 5 000 is kept
        // and 90 000 is replaced by 60 000.
        var timeout = param.optLong("timeout")
        // Only a timeout in [1, timeoutMillis) is kept
        if (timeout !in 1 until timeoutMillis) {
            timeout = timeoutMillis
        }
        val filePath: String? = param.optString("filePath")
        if (!filePath.isNullOrEmpty()) {
            // just allow download to usr path.
            if (!filePath.contains("finfile://usr/")) {
                callback.fail("permission denied, open $filePath")
                return
            }
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        val domainChecker = (mApiListener.appContext as FinAppContextInner).domainChecker
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        val ret = domainChecker.checkDownloadUrl(url)
        if (!ret.isLegal()) {
            callback.illegalDomain(event, ret)
            return
        }

        // Without filePath the file goes to the temp directory; with one it goes to the user-data
        // directory.
        var path = mApiListener.appConfig.getMiniAppTempPathWithUserId(context)
        if (!filePath.isNullOrEmpty()) {
            path = mApiListener.appConfig.getMiniAppUserDataPath(context)
        }
        if (TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }
        // Checks the resolved location: the part after the usr/ prefix must land strictly inside
        // the user-data directory, which catches traversal the substring test above lets through.
        if (!filePath.isNullOrEmpty() &&
            !isInsideDir(path, filePath.substringAfter("finfile://usr/"))
        ) {
            callback.fail("permission denied, open $filePath")
            return
        }

        val taskId = param.optString("taskId")

        val headerJson = param.optJSONObject("header")
        // Later putAll calls override earlier keys, so the order of precedence is default
        // User-Agent, then app config headers, then headers from param.
        val headerMap = mutableMapOf("User-Agent" to RequestModuleHandler.getUserAgent())
        finStoreConfig.header?.also { headerMap.putAll(it) }
        headerMap.putAll(OkHttpClientProvider.parseHeaders(headerJson))
        val headers = Headers.of(headerMap)

        val request = Request.Builder()
                .headers(headers)
                .url(url)
                .build()

        val client = mApiListener.appContext.okHttpUtil.getClient()
                .addProgressResponseListener(object : ProgressListener {
                    private var lastTime = 0L
                    override fun onProgress(
                        current: Long,
                        total: Long,
                        immediately: Boolean
                    ) {
                        // Throttles updates to at most one per 200 ms unless the update is flagged
                        // as immediate.
                        if ((System.currentTimeMillis() - lastTime < 200) && !immediately) {
                            return
                        }
                        lastTime = System.currentTimeMillis()
                        if (!requests.containsKey(taskId)) {
                            return
                        }
                        val result: MutableMap<String, Any> = mutableMapOf("taskId" to taskId)
                        // Percent complete, e.g. 512 of 2048 bytes gives 25; a zero total divides
                        // by 1, and a negative total makes the value negative, which is clamped to
                        // 0 below.
                        val progress = current * 100 / if (total != 0L) {
                                     total
                                } else 1L
                        result["progress"] = if (progress < 0) 0L else progress
                        result["totalBytesWritten"] = current
                        result["totalBytesExpectedToWrite"] = if (total < 0) 0L else total
                        val activity = context as FinAppHomeActivity
                        activity.runOnUiThread {
                            activity.subscribeHandler("onTaskProgressUpdate", gSon.toJson(result), 0, null)
                        }
                    }
                })
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .setCookieJar(mApiListener.appContext)

        // ignoreCertAuth is applied only when the config flag is set and the applet is local.
        if (finStoreConfig.isIgnoreWebviewCertAuth && mApiListener.appContext.isLocalApplet) {
            client.ignoreCertAuth()
        }

        val call = client.build().newCall(request)
        // The call is registered before enqueue so an abort or cancelAll issued right away can
        // still find it.
        val curTaskId = if (taskId.isNullOrEmpty()) UUID.randomUUID().toString() else taskId
        requests[curTaskId] = call

        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                (context as FinAppHomeActivity).runOnUiThread {
                    // Branch order matters: an unknown host is reported as such even on a
                    // cancelled call, and cancellation takes precedence over a timeout.
                    when {
                        (e is UnknownHostException) -> {
                            callback.unknownHost("downloadFile:fail download fail:")
                        }
                        call.isCanceled() -> {
                            callback.fail("abort")
                        }
                        e is SocketTimeoutException -> {
                            callback.fail("fail:time out")
                        }
                        else -> {
                            callback.fail(e.message ?: "")
                        }
                    }
                }
                requests.remove(curTaskId)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // Sends all response headers before the body is read; toMap keeps only the last
                // value of a repeated header name.
                response.headers().let { header ->
                    val node = (0 until header.size()).map { header.name(it) to header.value(it) }.toMap()
                    val activity = context as FinAppHomeActivity
                    activity.runOnUiThread {
                        activity.subscribeHandler(
                            "onTaskHeadersReceived",
                            gSon.toJson(mapOf("taskId" to taskId, "header" to node)),
                            0,
                            null
                        )
                    }
                }
                val mediaType = response.body()?.contentType()?.toString()?.substringBefore(";") ?: ""
                val extensionFromMine = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaType)

                // Extension fallback: the platform MIME map, then FileUtils, each skipped when
                // empty or "bin"; then the Content-Disposition name with dots removed; finally
                // "bin". The result is never empty, so an "application/pdf" response saves as
                // tmp_<millis>.pdf.
                val ext = (extensionFromMine?.takeIf { it.isNotEmpty() } ?: FileUtils.getFileExtension(mediaType))
                        ?.takeIf { it.isNotEmpty() && it != "bin" }
                        ?: parseContentDisposition(response)?.replace(".", "")?.takeIf { it.isNotEmpty() }
                        ?: "bin"

                val extName = if (ext.isNotEmpty()) ".$ext" else ext
                val tempFileName = "tmp_${System.currentTimeMillis()}$extName"
                // An explicit filePath is saved under its part after the usr/ prefix, relative to
                // the user-data directory checked earlier.
                val saveFileName = if (!filePath.isNullOrEmpty()) {
                    filePath.substringAfter("finfile://usr/")
                } else tempFileName
                var targetFile: File? = null
                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null
                try {
                    targetFile = File(path, saveFileName)
                    inputStream = response.body()!!.byteStream()
                    outputStream = FileOutputStream(targetFile)
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies the body in 4 KB chunks until read returns -1; an IOException clears
                    // targetFile so the temp case reports failure.
                    while (inputStream.read(buf).also { len = it } >= 0) {
                        outputStream.write(buf, 0, len)
                    }
                    outputStream.flush()
                } catch (e: IOException) {
                    targetFile = null
                } finally {
                    StreamCloser.close(inputStream, outputStream)
                }
                // The status is passed through unchanged, so a non-2xx response still saves its
                // body and reaches onSuccess with that code.
                val statusCode = response.code()
                val tempFilePath = targetFile?.let {
                    "finfile://${it.name}"
                }
                var tempPath = tempFilePath
                if (!filePath.isNullOrEmpty()) {
                    tempPath = "finfile://usr/${targetFile?.name}"
                }
                (context as FinAppHomeActivity).runOnUiThread {
                    if (tempPath.isNullOrBlank()) {
                        callback.onFail()
                    } else {
                        val result = JSONObject()
                        try {
                            result.put("statusCode", statusCode)
                            if (!filePath.isNullOrEmpty()) {
                                result.put("filePath", filePath)
                            } else {
                                result.put("tempFilePath", tempPath)
                            }
                            callback.onSuccess(result)
                        } catch (e: JSONException) {
                            FinAppTrace.e(
                                "DownloadModuleHandler",
                                "downloadFile assemble result exception!"
                            )
                            callback.onFail()
                        }
                    }
                }
                requests.remove(curTaskId)
            }
        })
    }

}
