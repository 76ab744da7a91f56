/*
 * Runs HTTP requests for an applet and reports results through an ICallback. request() reads a
 * JSON parameter object, checks the URL with the context's domain checker, and merges headers. It
 * then builds a body and picks a client from the lazily built shared one. With a socket factory
 * the call runs at once on the calling thread; otherwise it is enqueued. Live calls sit in a
 * concurrent map so cancelTask and cancelAll can abort them, each finished callback removes its
 * own key, and results from the OkHttp callbacks are posted to the main thread through one
 * Handler.
 */
package app.request

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import app.display.ignoreCertAuth
import app.network.RequestInterceptor
import app.util.OkHttpClientProvider
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

/**
 * 网络请求模块
 */
class RequestModuleHandler(
    private val context: Context,
    private val appContext: FinAppContext
) {

    /**
     * Upper bound, in milliseconds, for connect, read and write timeouts; buildClient lets a
     * request shorten it but never lengthen it.
     */
    private val timeoutMillis: Long = 60000

    /**
     * Built once on first use from the context's base client and then shared; every client derived
     * with newBuilder keeps its interceptors and 60 s timeouts. Certificate checks change only
     * when the config flag is set and the applet is local.
     */
    private val okHttpClient by lazy {
        appContext.okHttpUtil.getClient().newBuilder()
            .apply {
                connectTimeout(this@RequestModuleHandler.timeoutMillis, TimeUnit.MILLISECONDS)
                readTimeout(this@RequestModuleHandler.timeoutMillis, TimeUnit.MILLISECONDS)
                writeTimeout(this@RequestModuleHandler.timeoutMillis, TimeUnit.MILLISECONDS)
                addInterceptor(RequestInterceptor())
                // 忽略https证书
                if (appContext.finAppConfig.isIgnoreWebviewCertAuth
                    && appContext.isLocalApplet
                ) {
                    ignoreCertAuth()
                }
            }.build()
    }

    /**
     * The OkHttp callbacks post through this main-looper handler, so those ICallback calls and the
     * headers event run on the UI thread in the order they were posted.
     */
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * A custom client is built only for a timeout in [1, 60000). For example, 5000 gives a client
     * with 5 s limits, while 0 (what optLong returns for a missing key), negatives and 90000 all
     * return the shared client.
     */
    private fun buildClient(timeout: Long): OkHttpClient {
        return if (1 <= timeout && timeout < this.timeoutMillis) {
            okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        } else {
            okHttpClient
        }
    }

    /**
     * Holds calls keyed by taskId or a random UUID; request adds entries and the OkHttp callbacks
     * remove them, possibly from dispatcher threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Cancelled calls still reach onFailure, where isCanceled() turns the error into "abort";
     * clearing afterward makes their later removes find nothing.
     */
    fun cancelAll() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    /**
     * An unknown id does nothing; calls stored under generated UUIDs can only be stopped through
     * cancelAll.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Reads url, header, data, __nativeBuffers__, responseType, method, taskId and timeout from
     * param. A non-null factory makes the call block the calling thread until the body is read.
     * Exceptions raised while building the request reach the outer catch, which calls onFail
     * directly rather than through the handler.
     */
    fun request(
        event: String,
        param: JSONObject,
        callback: ICallback,
        factory: SocketFactory? = null
    ) {
        // This cast and the next line sit outside the try, so a context that is not a
        // FinAppHomeActivity throws to the caller instead of reaching onFail.
        val finAppletContainer =
            (context as FinAppHomeActivity).finAppletContainer

        val finAppHook = finAppletContainer.getFinAppConfig()
        try {
            val url = param.optString("url")
            // 校验域名，屏蔽非法url
            val domainChecker = (appContext as FinAppContextInner).domainChecker
            if (domainChecker != null) {
                val illegalUrlInfo = domainChecker.checkRequestUrl(url)
                if (!illegalUrlInfo.isLegal()) {
                    illegalDomain(callback, event, illegalUrlInfo)
                    return
                }
            } else {
                callback.onFail()
                return
            }

            val headerObj = param.optJSONObject("header")
            val data = param.optString("data")
            // 二进制请求数据以base64形式放在__nativeBuffers__中
            val nativeBuffers = param.optJSONArray("__nativeBuffers__")
            // Only the first buffer is read, and only when its key is "data" and its base64 is not
            // blank; malformed base64 makes Base64.decode throw IllegalArgumentException, which
            // ends in the outer catch.
            val dataBytes: ByteArray? = if (nativeBuffers != null && nativeBuffers.length() > 0) {
                nativeBuffers.optJSONObject(0)?.let {
                    val key = it.optString("key")
                    val base64 = it.optString("base64")
                    if ("data" == key) {
                        if (base64.isNotBlank()) {
                            Base64.decode(base64, Base64.NO_WRAP)
                        } else {
                            null
                        }
                    } else null
                }
            } else null
            val responseType = param.optString("responseType")

            // Later puts override earlier ones, so a header in the request's own object beats the
            // config's headers, which beat the generated User-Agent.
            val headers = Headers.of(
                mutableMapOf("User-Agent" to getUserAgent()).apply {
                    putAll(finAppHook.header ?: mapOf())
                    putAll(OkHttpClientProvider.parseHeaders(headerObj))
                }
            )

            val reqBuilder = Request.Builder().headers(headers)
            var method: String = param.optString("method")
            val taskId: String = param.optString("taskId")
            val expectTimeout = param.optLong("timeout")
            // A missing or empty method falls back to GET.
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }

            if (method.equals("GET", true)) {
                // GET sends no body, so data and native buffers are ignored.
                reqBuilder.url(url).get()
            } else {
                var requestBody: RequestBody
                var mediaType: MediaType? = null
                // JSONObject keys are case-sensitive, so only a key spelled exactly "content-type"
                // sets the media type here, though any spelling is still sent as a header.
                val contentType = headerObj?.optString("content-type")

                if (!TextUtils.isEmpty(contentType)) {
                    mediaType = MediaType.parse(contentType!!)
                }

                // A decoded binary buffer takes priority over the data string and is sent without
                // a media type; the string body uses mediaType, which may be null.
                requestBody = if (dataBytes == null) {
                    RequestBody.create(mediaType, data)
                } else {
                    RequestBody.create(
                        null, dataBytes
                    )
                }

                val urlBuilder: Request.Builder = reqBuilder.url(url)
                if (method.equals("head", true)){
                    // HEAD discards the body built above; every other method sends it.
                    urlBuilder.head()
                }else {
                    urlBuilder.method(method, requestBody)
                }
            }

            val request = reqBuilder.build()
            var client = buildClient(expectTimeout)
            //有实例对象传递，需要创建新的client
            factory?.let {
                // newBuilder copies the settings, so the shared client and the one from
                // buildClient stay unchanged.
                client = client.newBuilder().socketFactory(it).build()
            }
            // 请求头中带有Cookie时，通过拦截器手动写入Cookie
            val cookieHeader = headers["Cookie"]
            if (!cookieHeader.isNullOrEmpty()) {
                client = client.newBuilder().addInterceptor(CookieInterceptor(headers = headers))
                    .build()
            }

            val call = client.newCall(request)
            // The map key is the taskId when one is given, otherwise a random UUID. Each
            // callback removes its own key when the call finishes.
            val id = if (taskId.isNullOrEmpty()) UUID.randomUUID().toString() else taskId
            // A reused taskId overwrites the earlier entry, so the older call can no longer be
            // cancelled by id and whichever call finishes first removes the key.
            requests[id] = call
            // Each use creates a fresh Callback bound to id; onResponse hands IOExceptions to its
            // own onFailure.
            fun responseCallback(id: String) = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    this@RequestModuleHandler.handler.post {
                        // UnknownHostException goes to unknownHost; a socket timeout reports
                        // "abort" if the call was cancelled, else "time out"; any other error
                        // reports "abort" when cancelled and plain onFail otherwise.
                        when (e) {
                            is UnknownHostException -> {
                                unknownHost(callback, "request:fail")
                            }
                            is SocketTimeoutException -> {
                                if (call.isCanceled()) {
                                    fail(callback, "abort")
                                } else {
                                    fail(callback, "time out")
                                }
                            }
                            else -> if (call.isCanceled()) {
                                fail(callback, "abort")
                            } else {
                                callback.onFail()
                            }
                        }
                        FinAppTrace.e(
                            TAG,
                            "request onFailure : ${e.localizedMessage}"
                        )
                    }
                    // Removal runs on the current thread right away, before the posted callback
                    // has run.
                    requests.remove(id)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val resJSON = JSONObject()
                        resJSON.put("statusCode", response.code())
                        val responseBody = response.body()
                        // For "arraybuffer" the bytes become a text list, so bytes 1 and 2 give
                        // "[1, 2]"; any other type decodes the whole body as a string. Both read
                        // the full body into memory.
                        val data: String = when {
                            responseBody == null -> ""
                            responseType == "arraybuffer" -> Arrays.toString(responseBody.bytes())
                            else -> responseBody.string()
                        }
                        FinAppTrace.d(
                            TAG,
                            "data length : ${data.length}"
                        )
                        resJSON.put("data", data)
                        val responseHeaders = response.headers()
                        val resHeaders = JSONObject()
                        // Repeated header names overwrite each other in the JSONObject, so only
                        // the last value of each name survives.
                        for (i in 0 until responseHeaders.size()) {
                            val key = responseHeaders.name(i)
                            val value = responseHeaders.value(i)
                            resHeaders.put(key, value)
                        }
                        this@RequestModuleHandler.handler.post {
                            // Sends the taskId exactly as given, which may be empty, not the
                            // generated map key.
                            val headerCallbackJson = JSONObject().put("taskId", taskId)
                                .put("header", resHeaders)
                            (context as FinAppHomeActivity).subscribeHandler(
                                "onTaskHeadersReceived",
                                headerCallbackJson.toString(),
                                0,
                                null
                            )
                        }
                        resHeaders.apply {
                            // Tries "Set-Cookie" first and then "set-cookie", so the cookies array
                            // holds at most one string.
                            val setCookie =
                                optString("Set-Cookie", optString("set-cookie"))
                            val cookiesObj = JSONArray()
                            if (!setCookie.isNullOrEmpty()) {
                                cookiesObj.put(setCookie)
                            }
                            resJSON.put("cookies", cookiesObj)
                            resJSON.put("header", resHeaders)
                        }

                        this@RequestModuleHandler.handler.post {
                            callback.onSuccess(resJSON)
                            FinAppTrace.d(
                                TAG,
                                "request onResponse : $resJSON"
                            )
                        }
                    } catch (e: JSONException) {
                        this@RequestModuleHandler.handler.post {
                            FinAppTrace.e(
                                TAG,
                                "request onResponse : $e"
                            )
                            callback.onFail()
                        }
                    } catch (e: IOException) {
                        // A failed body read reports through onFailure, which removes id; the
                        // remove below then finds nothing.
                        onFailure(call, e)
                    }
                    requests.remove(id)
                }
            }
            // With a factory, execute returns the response on this thread and onResponse runs
            // here; without one, enqueue runs the callback on an OkHttp thread. An IOException
            // from execute is routed to onFailure.
            try {
                factory?.let {
                    val response = call.execute()
                    responseCallback(id).onResponse(call, response)
                } ?: kotlin.run { call.enqueue(responseCallback(id)) }
            } catch (e: IOException) {
                responseCallback(id).onFailure(call, e)
            }
        } catch (e: Exception) {
            // Any other exception is reported to the callback on the calling thread without going
            // through the handler.
            e.printStackTrace()
            callback.onFail()
        }
    }


    /**
     * Replaces the Cookie header on the outgoing request with the one captured when the
     * interceptor was made; the !! holds because request adds this interceptor only when that
     * header is non-empty.
     */
    private class CookieInterceptor(private val headers: Headers) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val builder = originalRequest.newBuilder()
            val cookieHeader = headers["Cookie"]
            builder.header("Cookie", cookieHeader!!)
            return chain.proceed(builder.build())
        }

    }

    companion object {
        private const val TAG = "RequestModuleHandler"

        /**
         * Fills in the OS release, device brand and model; the rest of the string is fixed text.
         */
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE +
                    "; " + Build.BRAND + " " + Build.MODEL + ") AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

}
