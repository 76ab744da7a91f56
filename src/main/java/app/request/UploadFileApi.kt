/*
 * Handles the "uploadFile" call from a mini app. It checks the target URL and its domain, maps the
 * given file path to a local file, and posts that file with any form fields as a multipart
 * request. Headers are merged from a User-Agent, the mini app's configured headers and the
 * caller's headers, in that order, so later sources overwrite earlier keys. Each running call is
 * stored in requests under the task id, or under a random UUID when none is given, so cancelTask
 * and onDestroy can abort it. Progress, response headers and the final result are posted back
 * through HANDLER, and the entry is dropped when the call ends.
 */
package app.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import app.display.ignoreCertAuth
import app.network.RequestInterceptor
import app.util.ProgressListener2
import app.util.ProgressRequestBody
import app.util.OkHttpClientProvider
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class UploadFileApi(
    context: Context?,
    private val apiListener: ApiListener
) : BaseApi(context) {
    /**
     * Only one event name is served, so invoke never branches on event and uses it only in failure
     * messages.
     */
    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * This is both the default and the upper bound for connect, read and write timeouts; newClient
     * can only shorten them.
     */
    private val timeoutMs = 60000L // ms

    /**
     * Built once on first use from the app's shared client, adding the 60-second timeouts and
     * RequestInterceptor. Certificate checks are relaxed only when the config flag is set and the
     * applet is also local.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = apiListener.appContext.okHttpUtil.getClient().newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .addInterceptor(RequestInterceptor())
        if (apiListener.appContext.finAppConfig.isIgnoreWebviewCertAuth
            && apiListener.appContext.isLocalApplet()
        ) {
            builder.ignoreCertAuth()
        }
        builder.build()
    }

    private fun newClient(timeout: Long): OkHttpClient {
        // A missing timeout reads as 0 from optLong, so the shared client is used. For example, 0
        // or 90000 both give the 60000 ms client, while 5000 gives a copy built with 5-second
        // timeouts.
        return if (1L > timeout || timeoutMs <= timeout) {
            okHttpClient
        } else {
            okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    /**
     * A concurrent map is used because entries are added in invoke but read or removed from
     * OkHttp's callback and request-writing threads.
     */
    private val requests =
        ConcurrentHashMap<String, Call>()

    /**
     * 跟进taskId删除call请求
     */
    fun cancelTask(taskId: String) {
        // Cancelling makes the enqueued callback's onFailure see isCanceled and report "abort". An
        // unknown id does nothing.
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("UploadModule", "invoke $param")
        val miniAppConfig =
            (context as FinAppHomeActivity).getFinAppletContainer().getFinAppConfig()
        val url = param.optString("url")

        // A missing domain checker fails the call before the URL is examined.
        val domainMgr =
            (apiListener.appContext as FinAppContextInner)
                .getDomainChecker() ?: return callback.onFail()

        if (url.isNullOrEmpty()) {
            fail(callback, "url is null or nil")
            return
        }
        // check url format, check domain
        if (!Patterns.WEB_URL.matcher((url)).matches()) {
            return callback.onFail(
                apiFail(
                    event,
                    "Not a web url($url)"
                )
            )
        }

        // cr carries the verdict that illegalDomain reports when the upload URL's domain is not
        // allowed.
        val cr = domainMgr.checkUploadUrl(url)
        if (!cr.isLegal()) {
            return illegalDomain(callback, event, cr)
        }

        val filePath = param.optString("filePath")
        val name = param.optString("name")
        val header = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        /* 毫秒为单位 来自web的自定义超时时间 */
        val timeout = param.optLong("timeout");
        // name becomes the multipart field name of the file part, so both it and the path are
        // required.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }
        // local path
        var path: String? = null
        if (filePath.startsWith("finfile://usr/")) {
            path = apiListener.appConfig.getUserDataFileAbsolutePath(
                context,
                filePath
            )
        } else if (filePath.startsWith("finfile://")) {
            path = apiListener.appConfig.getFinFileAbsolutePath(
                context,
                filePath
            )
        } else if (filePath.startsWith("file:")) {
            // For example, "file:/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
            path = filePath.substring("file:".length)
            // Only picked media from outside the app comes as "file:"; the host's own files stay.
            if (isInsideDir(context.applicationInfo.dataDir, path)) {
                callback.onFail()
                return
            }
        } else {
            val miniAppSourcePath =
                apiListener.appConfig.getMiniAppSourcePath(context)
            // Any other path is relative to the mini app's source folder. A path such as "../x"
            // that resolves outside that folder is rejected.
            path = miniAppSourcePath + filePath
            if (!isInsideDir(miniAppSourcePath, path)) {
                callback.onFail()
                return
            }
        }
        // Each formData entry becomes a plain text part, added before the file part.
        val formDatas = OkHttpClientProvider.parseHeaders(formData)
        val headerData = mutableMapOf(
            "User-Agent" to RequestModuleHandler.getUserAgent()
        )
        // Configured headers overwrite the default User-Agent, and the caller's headers, added
        // next, overwrite both.
        miniAppConfig.header?.apply {
            headerData.putAll(miniAppConfig.header!!)
        }
        headerData.putAll(
            OkHttpClientProvider.parseHeaders(header)
        )
        val headers = Headers.of(headerData)
        val file = File(path)
        // The file part is always labelled image/jpeg, whatever the file holds, and file.name is
        // sent as its filename.
        val fileType = MediaType.parse("image/jpeg")
        val requestBody =
            MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                for (entry in formDatas) {
                    addFormDataPart(
                        entry.key,
                        entry.value
                    )
                }
                addFormDataPart(
                    name,
                    file.name,
                    RequestBody.create(fileType, file)
                )
            }

        val request =
            Request.Builder()
                .headers(headers)
                .url(url)
                .post(
                    ProgressRequestBody(
                        requestBody.build(),
                        object : ProgressListener2 {
                            // This field belongs to this request's own listener, so throttling
                            // applies per upload.
                            private var lastUpdateMillis: Long = 0

                            override fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean) {
                                val curTime = System.currentTimeMillis()
                                // report at most every 200 ms unless finished
                                if (curTime - lastUpdateMillis < 200 && !done) {
                                    return
                                }
                                lastUpdateMillis = curTime
                                //如果taskId不存在的话，不给返回
                                if (!requests.containsKey(taskId)) {
                                    return
                                }

                                val map =
                                    mutableMapOf<String, Any>("taskId" to taskId)

                                // This is an integer percentage from Long division; for example,
                                // 512 of 2048 bytes gives 25.
                                map["progress"] = 100 * bytesWritten / totalBytes
                                map["totalBytesSent"] = bytesWritten
                                map["totalBytesExpectedToSend"] = totalBytes
                                HANDLER.post {
                                    (context as FinAppHomeActivity)
                                        .subscribeHandler(
                                            "onTaskProgressUpdate",
                                            gSon.toJson(map),
                                            0,
                                            null
                                        )
                                }
                            }
                        })).build()
        val localClient = newClient(timeout)
        val call = localClient.newCall(request)
        // taskKey is used only for storing and removing the call; events still carry the raw
        // taskId.
        val taskKey = if (taskId.isNullOrEmpty()) UUID.randomUUID().toString() else taskId
        requests[taskKey] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    // UnknownHostException is tested before cancellation, so a cancelled call that
                    // failed on host lookup still reports an unknown host.
                    when (e) {
                        is UnknownHostException -> {
                            unknownHost(callback, "uploadFile:fail upload fail:")
                        }
                        else -> {
                            if (call.isCanceled()) {
                                fail(callback, "abort")
                            } else if (e is SocketTimeoutException) {
                                fail(callback, "fail:time out")
                            } else {
                                fail(callback, e.message ?: "")
                            }
                        }
                    }
                }
                // This runs immediately on the OkHttp thread, not inside the posted block.
                requests.remove(taskKey)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The header pairs are collected into a map, so a repeated header name keeps
                    // only its last value.
                    response.headers().apply {
                        val result = JSONObject()
                        val count = size()
                        val headerList = ArrayList<Pair<String, String>>(count)
                        for (i in 0 until count) {
                            headerList.add(name(i) to value(i))
                        }
                        val header = headerList.toMap()

                        // Headers are sent as their own event before the body is read.
                        HANDLER.post {
                            (context as FinAppHomeActivity)
                                .subscribeHandler(
                                    "onTaskHeadersReceived",
                                    gSon.toJson(mapOf<String, Any>("taskId" to taskId, "header" to header)),
                                    0,
                                    null
                                )
                        }
                        result.put("statusCode", response.code())
                        // string() reads the whole body into memory. An IOException here is passed
                        // to onFailure, which reports it like a network failure and removes the
                        // entry.
                        val data = response.body()!!.string()
                        result.put("data", data)
                        HANDLER.post {
                            callback.onSuccess(result)
                        }
                    }
                } catch (e: JSONException) {
                    FinAppTrace.e(
                        "InnerApi",
                        "uploadFile assemble result exception!"
                    )
                    HANDLER.post {
                        callback.onFail()
                    }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
                // This runs after either path. If onFailure already removed the entry, removing it
                // again does nothing.
                requests.remove(taskKey)
            }
        })
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The added separator keeps
     * "/data/app10" from counting as inside "/data/app1", and any I/O error counts as outside.
     */
    private fun isInsideDir(baseDir: String?, path: String): Boolean {
        return try {
            val base = File(baseDir.orEmpty()).canonicalPath
            val target = File(path).canonicalPath
            target == base || target.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Each cancelled call then reaches onFailure, which reports "abort" unless the failure was an
     * unknown host.
     */
    override fun onDestroy() {
        for (value in requests.values) {
            value.cancel()
        }
        requests.clear()
    }
}
