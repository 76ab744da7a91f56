/*
 * Fetches applet metadata from the store server and turns it into FinApplet objects, routing each
 * request to a specific review version, the gray-release endpoint or a QR-code build lookup. The
 * public methods build a signed request through the API factories and pass the Retrofit call to
 * one of four private runners. enqueueEncrypted and enqueuePlain run the call asynchronously and
 * deliver results inside UiThreadUtils.runOnUiThread, while handleEncryptedResponse and
 * handlePlainResponse block on execute() on the calling thread. Encrypted runs tag the request
 * with a fresh UUID and accept the decrypted payload only when it echoes that UUID. When a
 * successful reply carries no data, the caller's local applet is returned with the server's
 * hashcode written onto it, and failures go to onError and to reportEvent, which keeps only
 * release-type events.
 */
package app.store

import android.annotation.SuppressLint
import android.app.Application
import app.display.isLessThan
import app.display.orElse
import app.display.UiThreadUtils
import retrofit2.Call as HttpCall
import retrofit2.Callback as HttpCallback
import retrofit2.Response as HttpResponse
import app.launch.TaskResult
import app.store3.StoreProvider
import app.util.MainThread
import applet.store.api.createAppletStoreApi
import applet.store.api.createAppletStoreApiAlt
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.getResponseError
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * 远程 applet 信息获取器。
 *
 * 封装所有远程 API 请求：
 * - `fetchApplet`：获取指定版本（review）或灰度/线上的 applet 信息
 * - `fetchAppletSync`：与 `fetchApplet` 相同，但同步执行并返回结果
 * - `fetchAppletByCode`：通过二维码获取 applet 构建信息
 *
 * 每个请求支持：
 * - 加密模式（encryptServerData）和非加密模式可选
 * - 成功回调 [onSuccess]：返回 [FinApplet] 数据
 * - 失败回调 [onError]：返回 [ApiError]，含网络错误/超时等信息
 */
internal class AppletInfoLoader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * 设备唯一标识符（延迟初始化）。
     */
    private val deviceId: String by lazy {
        // Evaluated once, when the first request of this loader is built, and the same id is then
        // passed to every later API call made by this instance.
        DeviceIdProvider(application).getDeviceId()
    }

    /**
     * 异步执行加密模式的远程请求。
     *
     * 流程：
     * 1. 成功响应：解密数据并校验 uuid，构建 [FinApplet]，回调 [onSuccess]
     * 2. 失败响应：解析 JSON 错误体，构建 [ApiError]，回调 [onError]，上报事件
     * 3. 异常：网络超时/其他错误，回调 [onError]，上报事件
     *
     * @param appId        应用 ID（用于事件上报）
     * @param appType      应用类型
     * @param appVersion   请求版本号（用于事件上报）
     * @param applet       本地已有的 applet 对象（响应无数据时作为结果）
     * @param path         请求路径（用于事件上报）
     * @param call         需要执行的 HTTP 请求
     * @param uuid         请求 UUID，用于解密后校验
     * @param onSuccess    成功回调
     * @param onError      错误回调
     */
    @SuppressLint("CheckResult")
    private fun enqueueEncrypted(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        path: String,
        call: HttpCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Starts as the configured server plus the request path, which is the URL a transport
        // failure reports; a non-2xx reply replaces it with the URL actually requested. Both vars
        // are captured by the callback object, so each call has its own pair.
        var _url: String = finStoreConfig.apiServer + path
        var _desc = ""
        // Retrofit's enqueue returns at once and later invokes onFailure or onResponse for this
        // call, so onSuccess or onError fire only after enqueueEncrypted has returned. Each branch
        // below ends in one call to onSuccess or onError.
        call.enqueue(object : HttpCallback<ApiResponse<EncryptInfo<FinStoreApp>>> {
            override fun onFailure(call: HttpCall<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
                // A timeout and any other transport error give the user the same network-exception
                // message; they differ only in the event description, where a timeout with a blank
                // message is recorded as "Socket timeout".
                if (t is SocketTimeoutException) {
                    _desc = t.localizedMessage.ifBlank { "Socket timeout" }
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    _desc = t.localizedMessage ?: ""
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }
                // The failure event carries an empty version string, isSuccess false and
                // appVersion, with -1 as the orElse fallback, as its code; reportEvent drops it
                // unless appType is "release".
                reportEvent(
                    appId,
                    "",
                    appVersion.orElse(-1),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    _url,
                    _desc,
                    System.currentTimeMillis(),
                )
            }
            // All response handling is wrapped in UiThreadUtils.runOnUiThread, so onSuccess and
            // onError are invoked from within that call rather than directly from the Retrofit
            // callback.
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: HttpCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
                response: HttpResponse<ApiResponse<EncryptInfo<FinStoreApp>>>
            ) {
                UiThreadUtils.runOnUiThread(application) {
                    // isSuccessful covers HTTP 2xx; only then is a parsed body expected, and the
                    // body is asserted non-null.
                    if (response.isSuccessful()) {
                        val body = response.body()!!
                        val data = body.data
                        // Three outcomes: data present and its decrypted uuid matches gives a new
                        // FinApplet; data present but the uuid differs calls onError and yields
                        // null; no data yields the caller's local applet, which may itself be
                        // null.
                        val finApplet = if (data != null) {
                            data.run {
                                // The payload is decrypted with the configured sdkSecret and read
                                // as FinStoreApp. Example: a request sent with uuid "a1" whose
                                // decrypted reply also says "a1" is converted; a reply echoing any
                                // other value is rejected even though HTTP reported success.
                                val decrypted = decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                                if (decrypted.uuid == uuid) {
                                    decrypted.data!!.run {
                                        // toFinApplet receives the StoreProvider's appletStore,
                                        // the requested appType, the server URL and the reply's
                                        // hashcode.
                                        toFinApplet(
                                            buildDeviceInfo().appletStore,
                                            appType,
                                            finStoreConfig.apiServer,
                                            body.hashcode
                                        )
                                    }
                                } else {
                                    // A uuid mismatch is reported with status 500, an empty code
                                    // and the decrypt-failure string, and no network event is
                                    // recorded for it.
                                    onError(ApiError("", application.getString(R.string.fin_applet_data_decrypt_failure)).apply {
                                        httpStatusCode = 500
                                    })
                                    null
                                }
                            }
                        } else {
                            applet
                        }
                        // The reply's hashcode overwrites the result's hashcode, including when
                        // the result is the caller's own applet object; on the mismatch path
                        // finApplet is null and nothing is written.
                        finApplet?.hashcode = body.hashcode
                        if (finApplet != null) {
                            onSuccess(finApplet)
                        } else if (data == null) {
                            // Retrofit gives no error body for a 2xx reply, so parseApiError
                            // receives null together with the success code.
                            onError(parseApiError(response.errorBody()?.string(), response.code()))
                        }
                    } else {
                        // Non-2xx: the error body is read once and used both to build the ApiError
                        // and as the event description, since an OkHttp response body can be
                        // consumed only once.
                        val httpCode = response.code()
                        val errorBody = response.errorBody()?.string()
                        val apiError = parseApiError(errorBody, httpCode)
                        onError(apiError)
                        // The event URL becomes the URL OkHttp actually requested, or an empty
                        // string when any part of that chain is null.
                        _url = response.raw()?.request()?.url()?.toString() ?: ""
                        _desc = errorBody ?: ""
                        reportEvent(
                            appId,
                            "",
                            appVersion.orElse(-1),
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            _url,
                            _desc,
                            System.currentTimeMillis(),
                        )
                    }
                }
            }
        })
    }

    /**
     * 异步执行非加密模式的远程请求（与 [enqueueEncrypted] 对称）。
     */
    private fun enqueuePlain(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        path: String,
        call: HttpCall<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Same event URL rule as the encrypted runner: configured server plus path for transport
        // failures, the real request URL for non-2xx replies.
        var _url: String = finStoreConfig.apiServer + path
        var _desc = ""
        call.enqueue(object : HttpCallback<ApiResponse<FinStoreApp>> {
            override fun onFailure(call: HttpCall<ApiResponse<FinStoreApp>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    _desc = t.localizedMessage.ifBlank { "Socket timeout" }
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    _desc = t.localizedMessage ?: ""
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }
                reportEvent(
                    appId,
                    "",
                    appVersion.orElse(-1),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    _url,
                    _desc,
                    System.currentTimeMillis(),
                )
            }
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(
                call: HttpCall<ApiResponse<FinStoreApp>>,
                response: HttpResponse<ApiResponse<FinStoreApp>>
            ) {
                // As in enqueueEncrypted, callbacks are invoked inside
                // UiThreadUtils.runOnUiThread.
                UiThreadUtils.runOnUiThread(application) {
                    if (response.isSuccessful()) {
                        val body = response.body()!!
                        // Without encryption there is no uuid check; the payload is converted
                        // directly, and a reply without data falls back to the caller's applet.
                        val finApplet = body.data?.run {
                            toFinApplet(
                                buildDeviceInfo().appletStore,
                                appType,
                                finStoreConfig.apiServer,
                                body.hashcode
                            )
                        } ?: applet
                        finApplet?.hashcode = body.hashcode
                        // The elvis sends onError only when finApplet is null, meaning the reply
                        // had no data and no local applet was given; onSuccess returns Unit, which
                        // is non-null, so the elvis is not triggered after a success.
                        finApplet?.let {
                            onSuccess(it)
                        } ?: onError(parseApiError(response.errorBody()?.string(), response.code()))
                    } else {
                        // Reading errorBody once matters here too, because the same string feeds
                        // both the ApiError and the event description.
                        val httpCode = response.code()
                        val errorBody = response.errorBody()?.string()
                        val apiError = parseApiError(errorBody, httpCode)
                        onError(apiError)
                        _url = response.raw()?.request()?.url()?.toString() ?: ""
                        _desc = errorBody ?: ""
                        reportEvent(
                            appId,
                            "",
                            appVersion.orElse(-1),
                            appType,
                            false,
                            "",
                            "",
                            finStoreConfig.apiServer,
                            _url,
                            _desc,
                            System.currentTimeMillis(),
                        )
                    }
                }
            }
        })
    }

    /** 获取 [StoreProvider] 实例。 */
    private fun buildDeviceInfo(): StoreProvider {
        // StoreProvider.getOrCreate is called on every conversion, and its appletStore is handed
        // to toFinApplet.
        return StoreProvider.getOrCreate(application)
    }

    /** 解析错误体为 [ApiError]；为空或无法解析时使用通用的服务错误。 */
    private fun parseApiError(errorBody: String?, httpCode: Int): ApiError {
        // getResponseError parses the body; when it returns null a default ApiError is used. In
        // both cases the HTTP code is written onto the error, so a 404 with an unparseable body
        // still yields an ApiError whose httpStatusCode is 404.
        return (getResponseError(errorBody) ?: ApiError()).apply {
            httpStatusCode = httpCode
        }
    }

    /**
     * 同步执行加密模式的远程请求（阻塞当前线程）。
     * 结果通过 onSuccess / onError 回调返回，事件上报投递到主线程。
     *
     * @param call     需要执行的 HTTP 请求
     * @param uuid     请求 UUID，用于解密后校验
     * @param onSuccess 成功回调
     * @param onError   错误回调
     */
    private fun handleEncryptedResponse(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        path: String,
        call: HttpCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Unlike the async runner, everything here, including onSuccess and onError, runs on the
        // calling thread, which execute() blocks until a reply or an exception arrives.
        var _url: String = finStoreConfig.apiServer + path
        var _desc = ""
        try {
            // execute() throws on transport failure, and the catch below turns that into the
            // network-exception error.
            val response = call.execute()
            if (response.isSuccessful()) {
                val body = response.body()!!
                val data = body.data
                val finApplet = if (data != null) {
                    data.run {
                        val decrypted = decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                        if (decrypted.uuid == uuid) {
                            decrypted.data!!.run {
                                toFinApplet(
                                    buildDeviceInfo().appletStore,
                                    appType,
                                    finStoreConfig.apiServer,
                                    body.hashcode
                                )
                            }
                        } else {
                            // This mismatch error carries the code "DECRYPT_DATA_ERROR" and the
                            // reply's real HTTP status, whereas the async runner uses an empty
                            // code and 500.
                            onError(ApiError("DECRYPT_DATA_ERROR", application.getString(R.string.fin_applet_data_decrypt_failure)).apply {
                                httpStatusCode = response.code()
                            })
                            null
                        }
                    }
                } else {
                    applet
                }
                // The hashcode rule matches enqueueEncrypted: it is written onto whichever applet
                // is returned, including the caller's own object.
                finApplet?.hashcode = body.hashcode
                if (finApplet != null) {
                    onSuccess(finApplet)
                } else if (data == null) {
                    // Reached only with no data and no local applet; Retrofit supplies no error
                    // body for a 2xx reply, so parseApiError gets null and the success code.
                    onError(parseApiError(response.errorBody()?.string(), response.code()))
                }
            } else {
                val httpCode = response.code()
                val errorBody = response.errorBody()?.string()
                val apiError = parseApiError(errorBody, httpCode)
                onError(apiError)
                _url = response.raw()?.request()?.url()?.toString() ?: ""
                _desc = errorBody ?: ""
                // Only the event is posted through the main handler; onError has already run
                // synchronously, so fetchAppletSync sees the error before this method returns.
                MainThread.getMainHandler2().post {
                    reportEvent(
                        appId,
                        "",
                        appVersion.orElse(-1),
                        appType,
                        false,
                        "",
                        "",
                        finStoreConfig.apiServer,
                        _url,
                        _desc,
                        System.currentTimeMillis(),
                    )
                }
            }
        } catch (error: Throwable) {
            // The catch takes any Throwable, so a failed decryption, a null body or missing
            // decrypted data also end up as the network-exception error plus an event instead of
            // propagating to the caller.
            if (error is SocketTimeoutException) {
                _desc = error.localizedMessage.ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                _desc = error.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            // The event reports the configured server plus path, because no response URL exists
            // when execute() threw.
            MainThread.getMainHandler2().post {
                reportEvent(
                    appId,
                    "",
                    appVersion.orElse(-1),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    _url,
                    _desc,
                    System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * Blocking counterpart of enqueuePlain: runs the call with execute() on the calling thread,
     * converts the payload without any uuid check, falls back to the local applet when the reply
     * has no data, and posts failure events through the main handler.
     */
    private fun handlePlainResponse(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        path: String,
        call: HttpCall<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        var _url: String = finStoreConfig.apiServer + path
        var _desc = ""
        try {
            val response = call.execute()
            if (response.isSuccessful()) {
                val body = response.body()!!
                val finApplet = body.data?.run {
                    toFinApplet(
                        buildDeviceInfo().appletStore,
                        appType,
                        finStoreConfig.apiServer,
                        body.hashcode
                    )
                } ?: applet
                finApplet?.hashcode = body.hashcode
                // As in enqueuePlain, onError is reached only when both the reply data and the
                // local applet are null, since onSuccess returns a non-null Unit.
                finApplet?.let {
                    onSuccess(finApplet)
                } ?: onError(parseApiError(response.errorBody()?.string(), response.code()))
            } else {
                val httpCode = response.code()
                val errorBody = response.errorBody()?.string()
                val apiError = parseApiError(errorBody, httpCode)
                onError(apiError)
                _url = response.raw()?.request()?.url()?.toString() ?: ""
                _desc = errorBody ?: ""
                MainThread.getMainHandler2().post {
                    reportEvent(
                        appId,
                        "",
                        appVersion.orElse(-1),
                        appType,
                        false,
                        "",
                        "",
                        finStoreConfig.apiServer,
                        _url,
                        _desc,
                        System.currentTimeMillis(),
                    )
                }
            }
        } catch (error: Throwable) {
            // Any exception thrown inside the try, not only transport errors, ends here with the
            // same network-exception message.
            if (error is SocketTimeoutException) {
                _desc = error.localizedMessage.ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                _desc = error.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            // Posting defers the event, while onError above has already reached the caller
            // synchronously.
            MainThread.getMainHandler2().post {
                reportEvent(
                    appId,
                    "",
                    appVersion.orElse(-1),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer,
                    _url,
                    _desc,
                    System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * 同步获取 applet 信息，返回获取到的 applet 或错误。
     */
    fun fetchAppletSync(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        versionConfigs: List<GrayAppletVersionConfig>?
    ): TaskResult<FinApplet, ApiError> {
        // Both locals are filled by the callbacks below; the blocking runners invoke them before
        // returning, so by the return at the end they hold whatever was delivered.
        var _applet: FinApplet? = null
        var _error: ApiError? = null
        val appletCallback: (FinApplet)-> Unit = { _applet = it }
        val errorCallback: (ApiError)-> Unit = { _error = it }
        // A fresh uuid per call; only the encrypted requests carry it, and the decrypted reply
        // must echo it back.
        val uuid = UUID.randomUUID().toString()
        // Review branch: a "review" appType whose version isLessThan(0) reports false asks for
        // that exact version, e.g. appId "abc" with version 3 gives path "runtime/app/abc/3";
        // every other case goes to the gray-release endpoint with the version configs. The !!
        // below requires a non-null appVersion on this path.
        if (appType == "review" && !appVersion.isLessThan(0)) {
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/app/${appId}/${appVersion}"
                handleEncryptedResponse(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    path,
                    createAppletStoreApiAlt().getAppletVersionInfo(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        AppletInfoVersionReq(
                            appId = appId,
                            appVersion = appVersion!!,
                            userId = finAppConfig.userId,
                        ).apply {
                            // The uuid is set on the request before it is signed, and
                            // handleEncryptedResponse compares the decrypted reply's uuid against
                            // the same value.
                            this.uuid = uuid
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    uuid,
                    appletCallback,
                    errorCallback
                )
            } else {
                // The plain review request passes appId and appVersion directly as arguments and
                // is not signed.
                val path = "runtime/app/${appId}/${appVersion}"
                handlePlainResponse(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    path,
                    createAppletStoreApi().getAppletInfo(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        appId,
                        appVersion!!
                    ),
                    appletCallback,
                    errorCallback
                )
            }
        } else {
            // Gray-release branch: the path is used only for the URL of a transport-failure event.
            if (finStoreConfig.encryptServerData) {
                handleEncryptedResponse(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    "runtime/gray-release/app",
                    createAppletStoreApiAlt().getEncryptedGrayApplet(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        applet?.hashcode,
                        GrayAppletVersionReq(
                            appId = appId,
                            versionConfig = versionConfigs ?: emptyList(),
                            exp = Exp(),
                        ).apply {
                            this.uuid = uuid
                            // Both encrypted gray requests in this class are signed with
                            // generateSignV2, while the other signed requests use generateSign.
                            generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    uuid,
                    appletCallback,
                    errorCallback
                )
            } else {
                handlePlainResponse(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    "runtime/gray-release/app",
                    createAppletStoreApi().getGrayApplet(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        applet?.hashcode,
                        GrayAppletVersionReq(
                            appId = appId,
                            versionConfig = versionConfigs ?: emptyList(),
                            exp = Exp(),
                        ).apply {
                            // The plain gray request gets no uuid, since its reply is neither
                            // decrypted nor checked.
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    appletCallback,
                    errorCallback
                )
            }
        }
        // TaskResult receives the applet and the error as the callbacks left them; which one is
        // non-null tells the caller the outcome.
        return TaskResult(_applet, _error)
    }

    /**
     * Forwards a network event to eventRecorder only when appletType is "release". Every caller in
     * this class passes isSuccess false and empty version, framework and organ strings, so only
     * failures are recorded; a failed fetch with appType "review" records nothing.
     */
    fun reportEvent(
        appletId: String,
        appletVersion: String,
        code: Int,
        appletType: String,
        isSuccess: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        if (appletType != "release") return
        eventRecorder.insertNetworkEvent(appletId, appletVersion, code, isSuccess, frameworkVersion, organId, apiUrl, url, desc, timestamp)
    }

    /**
     * 根据 [appType] 判断是审阅版还是灰度版，走不同的请求路径。
     *
     * @param appId           应用 ID
     * @param appType         应用类型（"review" 走指定版本路径，否则走灰度路径）
     * @param appVersion      请求版本号
     * @param applet          本地已有 applet 对象
     * @param versionConfigs  版本配置列表（灰度模式）
     * @param onSuccess       成功回调
     * @param onError         错误回调
     */
    fun fetchApplet(
        appId: String,
        appType: String,
        appVersion: Int?,
        applet: FinApplet?,
        versionConfigs: List<GrayAppletVersionConfig>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // Fresh uuid per call, echoed back by the decrypted reply and checked in enqueueEncrypted.
        val uuid = UUID.randomUUID().toString()
        // Same routing as fetchAppletSync, but the async runners return immediately and the
        // callbacks fire later inside UiThreadUtils.runOnUiThread.
        if (appType == "review" && !appVersion.isLessThan(0)) {
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/app/${appId}/${appVersion}"
                enqueueEncrypted(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    path,
                    createAppletStoreApiAlt().getAppletVersionInfo(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        AppletInfoVersionReq(
                            appId = appId,
                            appVersion = appVersion!!,
                            userId = finAppConfig.userId,
                        ).apply {
                            this.uuid = uuid
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                val path = "runtime/app/${appId}/${appVersion}"
                enqueuePlain(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    path,
                    createAppletStoreApi().getAppletInfo(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        appId,
                        appVersion!!
                    ),
                    onSuccess,
                    onError
                )
            }
        } else {
            if (finStoreConfig.encryptServerData) {
                // As in fetchAppletSync, the encrypted gray request carries the local hashcode,
                // the version configs (empty when null) and the uuid, and is signed with
                // generateSignV2.
                enqueueEncrypted(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    "runtime/gray-release/app",
                    createAppletStoreApiAlt().getEncryptedGrayApplet(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        applet?.hashcode,
                        GrayAppletVersionReq(
                            appId = appId,
                            versionConfig = versionConfigs ?: emptyList(),
                            exp = Exp(),
                        ).apply {
                            this.uuid = uuid
                            generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                // The plain gray request is signed with generateSign and carries no uuid, because
                // enqueuePlain performs no echo check.
                enqueuePlain(
                    appId,
                    appType,
                    appVersion,
                    applet,
                    "runtime/gray-release/app",
                    createAppletStoreApi().getGrayApplet(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        applet?.hashcode,
                        GrayAppletVersionReq(
                            appId = appId,
                            versionConfig = versionConfigs ?: emptyList(),
                            exp = Exp(),
                        ).apply {
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                    ),
                    onSuccess,
                    onError
                )
            }
        }
    }

    /**
     * 通过二维码标识获取 applet 构建信息。
     *
     * @param codeId         二维码标识 ID
     * @param appType        应用类型
     * @param mopQrCodeSign  二维码签名
     * @param applet         本地已有 applet 对象
     * @param onSuccess      成功回调
     * @param onError        错误回调
     */
    fun fetchAppletByCode(
        codeId: String,
        appType: String,
        mopQrCodeSign: String,
        applet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // codeId is passed where the runners expect appId, the version is null, and
        // "runtime/gray-release/app" only forms the URL of a transport-failure event; the endpoint
        // itself is chosen by getEncryptedAppletBuildInfo or getAppletBuildInfo.
        val uuid = UUID.randomUUID().toString()
        // In both modes the QR sign and the local hashcode go with the request, and the body names
        // the server, the code id, an empty version config list, appType as appState and the user
        // id as its single ext entry.
        if (finStoreConfig.encryptServerData) {
            enqueueEncrypted(
                codeId,
                appType,
                null,
                applet,
                "runtime/gray-release/app",
                createAppletStoreApiAlt().getEncryptedAppletBuildInfo(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    applet?.hashcode,
                    mopQrCodeSign,
                    AppletInfoReq(
                        apiUrl = finStoreConfig.apiServer,
                        sdkAppId = codeId,
                        versionConfig = listOf(),
                        exp = listOf(
                            AppletInfoReqExt("userId", finAppConfig.userId)
                        ),
                        appState = appType
                    ).apply {
                        // The uuid is set before signing so that enqueueEncrypted can match the
                        // decrypted reply against it.
                        this.uuid = uuid
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                ),
                uuid,
                onSuccess,
                onError
            )
        } else {
            enqueuePlain(
                codeId,
                appType,
                null,
                applet,
                "runtime/gray-release/app",
                createAppletStoreApi().getAppletBuildInfo(
                    gSon.toJson(finStoreConfig),
                    deviceId,
                    applet?.hashcode,
                    mopQrCodeSign,
                    AppletInfoReq(
                        apiUrl = finStoreConfig.apiServer,
                        sdkAppId = codeId,
                        versionConfig = listOf(),
                        exp = listOf(
                            AppletInfoReqExt("userId", finAppConfig.userId)
                        ),
                        appState = appType
                    ).apply {
                        // The plain build-info request is signed but carries no uuid, since its
                        // reply is converted without an echo check.
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
                ),
                onSuccess,
                onError
            )
        }
    }

    companion object {
    }
}
