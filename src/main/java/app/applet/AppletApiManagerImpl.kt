/*
 * Implements the applet SDK API by forwarding each call to one of three back ends. The
 * FinAppManager from FinAppClient handles starting, downloading, searching, stored-applet records
 * and path lookups. FinAppProcessPool answers which applet processes are running. FinAppAIDLRouter
 * performs work inside those processes. Every startApplet overload builds an IFinAppletRequest and
 * funnels it into the request-taking overload. Cross-process calls go through
 * checkProcessAndRunForSdkApi: its first lambda runs with the matched process, and its second
 * reports error 15005 when none matches. Cookie calls and the context-based custom event either
 * act in this process or send a permission-guarded broadcast.
 */
package app.applet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import app.bridge.CaptureCallbackHolder
import app.bridge.FinAppAIDLRouter
import app.bridge.FinAppProcessPool
import app.bridge.PerformanceCallback
import app.display.createIntent
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewCookieManager
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IAppletOpenTypeHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.JsonObject

class AppletApiManagerImpl : IAppletApiManager {

    companion object

    /**
     * Read from FinAppClient on every access rather than cached, so it is null until the client
     * has set it. While it is null, every call below that uses ?. does nothing, and any callback
     * passed to such a call is never invoked.
     */
    private val finAppManager: FinAppManager?
        get() = FinAppClient.finAppManager

    /**
     * The appId, QR code, sequence, offline and decrypt overloads below all end up here, so this
     * is the one place a start request reaches the manager.
     */
    override fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?) {
        finAppManager?.startApplet(context, request, callback)
    }

    override fun startApplet(context: Context, appId: String, callback: FinCallback<*>?) {
        // Wraps the id in a request with no extra settings. The callback's type parameter is cast
        // to String so it fits the request-taking overload; the same cast appears in every
        // overload that takes FinCallback<*>.
        startApplet(context, IFinAppletRequest.fromAppId(appId), callback as FinCallback<String>?)
    }

    override fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback) {
        FinAppClient.setAppletLifecycleCallback(appletLifecycleCallback);
    }

    override fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?) {
        startApplet(context, IFinAppletRequest.fromQrCode(qrCode), callback)
    }

    override fun startApplet(context: Context, appId: String, startParams: Map<String, String>, callback: FinCallback<*>?) {
        // The string map of start parameters is attached to the request before it is handed on.
        startApplet(context, IFinAppletRequest.fromAppId(appId).setStartParams(startParams), callback as FinCallback<String>?)
    }

    override fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isDebug: Boolean, isOffline: Boolean, callback: FinCallback<*>?) {
        // Only a host whose package name equals this literal may start applets from assets. Any
        // other caller gets UnsupportedOperationException, even when the manager is null, because
        // this check runs before the manager is touched.
        if (context.packageName == "com.syvonix.finosprite") {
            finAppManager?.startAppletInAssets(context, appInfo, isDebug, isOffline, callback)
        } else {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
    }

    override fun startApplet(context: Context, appId: String, sequence: Int?, startParams: FinAppInfo.StartParams?, callback: FinCallback<*>?) {
        // Sequence and params may be null; they are passed unchanged to the builder setters.
        startApplet(context, IFinAppletRequest.fromAppId(appId).setSequence(sequence).setStartParams(startParams), callback as FinCallback<String>?)
    }

    override fun startApplet(context: Context, apiServer: String, appId: String, sequence: Int?, startParams: FinAppInfo.StartParams?, callback: FinCallback<*>?) {
        // The apiServer is given to fromAppId together with the appId, so the request carries that
        // server instead of a default.
        startApplet(context, IFinAppletRequest.fromAppId(apiServer, appId)
                .setSequence(sequence)
                .setStartParams(startParams),
                callback as FinCallback<String>?)
    }

    override fun startApplet(context: Context, apiServer: String, appId: String, startParams: FinAppInfo.StartParams?, offlineLibraryPath: String, offlineAppletPath: String, callback: FinCallback<*>?) {
        // The two offline paths are attached after the start params, in the same builder chain.
        startApplet(context, IFinAppletRequest.fromAppId(apiServer, appId)
                .setStartParams(startParams)
                .setOfflineParams(offlineLibraryPath, offlineAppletPath),
                callback as FinCallback<String>?)
    }

    override fun startApplet(context: Context, startAppletDecryptRequest: StartAppletDecryptRequest, callback: FinCallback<*>?) {
        // Only the info field of the decrypt request is used to build the request.
        startApplet(context, IFinAppletRequest.fromDecrypt(startAppletDecryptRequest.info), callback as FinCallback<String>?)
    }

    override fun startLocalApplet(context: Context, appId: String, appVersion: String?, appMd5: String?, appType: String?, domain: AppRuntimeDomain?, packages: List<Package>?, params: FinAppInfo.StartParams?, frameworkPath: String, frameworkUseCache: Boolean, bitmap: Bitmap?, extApiWhiteList: List<String>?, callback: FinCallback<*>?) {
        // Each builder step returns the builder, so the chain ends with the complete request that
        // also hands to startApplet.
        IFinAppletRequest.fromLocal(appId, appVersion, appMd5, appType, params, frameworkPath)
                .appRuntimeDomain(domain)
                .packages(packages)
                .frameworkUseCache(frameworkUseCache)
                .apply {
                    // The avatar is set only when a bitmap was given. apply returns the builder
                    // either way, so the chain continues with or without it.
                    bitmap?.also {
                        avatarBitmap(it)
                    }
                }
                .extApiWhiteList(extApiWhiteList)
                .also {
                    // Hands the finished builder to the request-taking startApplet.
                    startApplet(context, it, callback as FinCallback<String>?)
                }
    }

    override fun startLocalApplet(context: Context, appId: String, appVersion: String?, appMd5: String?, appType: String?, domain: AppRuntimeDomain?, packages: List<Package>?, params: FinAppInfo.StartParams?, frameworkPath: String, frameworkUseCache: Boolean, appletPath: String, appletPassword: String, appletFlag: Boolean, bitmap: Bitmap?, extApiWhiteList: List<String>?, callback: FinCallback<*>?) {
        // Same chain as the shorter overload, plus the applet path, password and flag passed
        // through applet(...).
        IFinAppletRequest.fromLocal(appId, appVersion, appMd5, appType, params, frameworkPath)
                .appRuntimeDomain(domain)
                .packages(packages)
                .frameworkUseCache(frameworkUseCache)
                .applet(appletPath, appletPassword, appletFlag)
                .apply {
                    bitmap?.also {
                        avatarBitmap(it)
                    }
                }
                .extApiWhiteList(extApiWhiteList)
                .also {
                    startApplet(context, it, callback as FinCallback<String>?)
                }
    }

    override fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        // Delegates to the manager; with no manager the callback is never called.
        finAppManager?.downloadApplets(context, apiServer, appIds, callback)
    }

    override fun removeUsedApplet(appId: String) {
        // The applet's running process is cleared through the router first, and only then does the
        // manager remove its stored record. clearApplets follows the same order for all applets.
        finishRunningApplet(appId)
        finAppManager?.removeUsedApplet(appId)
    }

    override fun removeAllUsedApplets() {
        // Identical to clearApplets: every running process is finished, then all records are
        // cleared.
        clearApplets()
    }

    override fun getUsedApplet(appId: String): FinApplet? {
        return finAppManager?.getUsedApplet(appId)
    }

    override fun clearApplets() {
        finishAllRunningApplets()
        finAppManager?.clearApplets()
    }

    override fun isUsedApplet(appId: String): Boolean {
        // Returns false when the manager is unavailable, the same result as an applet that was
        // never used.
        return finAppManager?.isUsedApplet(appId) ?: false
    }

    override fun getUsedApplets(): List<FinApplet?> {
        // Returns an empty list when the manager is unavailable; entries of the returned list may
        // themselves be null.
        return finAppManager?.usedApplets ?: listOf()
    }

    override fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap?>) {
        // Defaults to a full-screen capture.
        captureAppletPicture(appId, true, callback)
    }

    override fun getAppletInfo(appId: String): FinAppInfo? {
        return finAppManager?.getAppInfo(appId)
    }

    override fun getAppletInfoFromRunning(appId: String): FinAppInfo? {
        return try {
            // Asks the router for the applet's state as a JSON string and maps it onto FinAppInfo.
            // Any exception thrown while fetching or parsing is printed and turned into null, so
            // callers see null both for a missing state and for an unreadable one.
            gSon.fromJson(FinAppAIDLRouter.getAppletState(appId), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun getFinAppProcessId(appId: String): Int? {
        // Null when the pool holds no process for this id.
        return FinAppProcessPool.getFinAppProcess(appId)?.processId
    }

    override fun getAppletSourcePath(context: Context, appId: String): String? {
        // A blank id such as "" or "  " returns null without asking the manager. The temp path
        // does the same, while the user-data and file paths pass any id through.
        if (appId.isBlank()) return null
        return finAppManager?.getAppletSourcePath(context, appId)
    }

    override fun getAppletTempPath(context: Context, appId: String): String? {
        if (appId.isBlank()) return null
        return finAppManager?.getAppletTempPath(context, appId)
    }

    override fun getAppletUserDataPath(context: Context, appId: String): String? {
        return finAppManager?.getAppletUserDataPath(context, appId)
    }

    override fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String? {
        return finAppManager?.getFinFileAbsolutePath(context, appId, filePath)
    }

    override fun getAppletActivityName(appId: String): String? {
        // Null when the pool holds no process for this id.
        return FinAppProcessPool.getFinAppProcess(appId)?.activityName
    }

    override fun getCurrentAppletId(): String? {
        return FinAppProcessPool.getCurrentAppId()
    }

    override fun finishAllRunningApplets() {
        FinAppAIDLRouter.clearAllProcesses()
    }

    override fun finishRunningApplet(appId: String) {
        FinAppAIDLRouter.clearProcessForApp(appId)
    }

    override fun closeApplet(appId: String) {
        // Closes the applet only when the pool has a process for the id; an unknown id is ignored
        // silently.
        FinAppProcessPool.getFinAppProcess(appId)?.let {
            FinAppAIDLRouter.closeApplet(it)
        }
    }

    override fun closeApplets() {
        // Each process the pool reports is closed one at a time through the router.
        for (finAppProcess in FinAppProcessPool.getAllFinAppProcesses()) {
            FinAppAIDLRouter.closeApplet(finAppProcess)
        }
    }

    override fun openPrivacyManage(context: Context) {
        context.startActivity(createIntent(context, AppletScopeManageActivity::class.java))
    }

    override fun sendCustomEvent(context: Context, params: String) {
        // Not aimed at one applet: any registered receiver holding the permission from
        // broadcastPermission gets this action and reads the "event" and "params" extras.
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        context.sendBroadcast(intent, broadcastPermission(context))
    }

    override fun sendCustomEvent(appId: String, params: String) {
        // Targeted variant of the event above. The outcome of the subscription is only logged, and
        // no process match is only logged too, so the caller never learns whether the event was
        // delivered.
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, { finAppProcess ->
            FinAppAIDLRouter.subscribeServiceCallback(finAppProcess, "onCustomEvent", params, 0, object : PerformanceCallback.ApiCallback() {
                override fun onError(code: Int, msg: String?) {
                    FinAppTrace.d("sendCustomEvent:fail : ${finAppProcess.appId}")
                }

                override fun onSuccess(result: String?) {
                    FinAppTrace.d("sendCustomEvent:success : ${finAppProcess.appId}")
                }

                override fun onCancel() {
                    FinAppTrace.d("sendCustomEvent:cancel : ${finAppProcess.appId}")
                }
            })
        }, {
            FinAppTrace.d("sendCustomEvent, no applet process matched! $appId")
        })
    }

    override fun setCookie(context: Context, appId: String, url: String, cookie: String) {
        // With no process in the pool for this applet, the cookie is written through this
        // process's WebViewCookieManager. Otherwise it is broadcast so the applet's own process
        // can apply it.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.setCookie(url, cookie)
        } else {
            // The action carries the appId as a suffix; appId "a1" gives
            // "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.a1", so only a receiver registered for that
            // exact action sees it.
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET." + appId)
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            intent.putExtra("cookie", cookie)
            context.sendBroadcast(intent, broadcastPermission(context))
        }
    }

    override fun removeCookie(context: Context, appId: String, url: String) {
        // Same split as setCookie: local removal when no process exists, otherwise a broadcast
        // whose "...COOKIE_REMOVE." action is suffixed with the appId.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.removeCookie(url)
        } else {
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE." + appId)
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            context.sendBroadcast(intent, broadcastPermission(context))
        }
    }

    override fun setAppletSessionCallback(appletSessionCallback: IAppletApiManager.AppletSessionCallback) {
        // Like the other setters here, this stores the handler on FinAppClient rather than on this
        // object.
        FinAppClient.setAppletSessionCallback(appletSessionCallback)
    }

    override fun setAppletProcessCallHandler(appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler) {
        FinAppClient.setAppletProcessCallHandler(appletProcessCallHandler)
    }

    override fun setAppletHandler(appletHandler: IAppletHandler) {
        FinAppClient.setAppletHandler(appletHandler)
    }

    override fun moveTaskToFront(appId: String) {
        // Exceptions from the router are printed and swallowed, so this call never throws to its
        // caller.
        try {
            FinAppAIDLRouter.notifyAppletActive(appId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun callInAppletProcess(appId: String, name: String, params: String?, callback: FinCallback<String?>?) {
        // Runs the named call inside the applet's process and maps its three outcomes onto the
        // optional callback; a null callback gets nothing reported.
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            FinAppAIDLRouter.callInAppletProcess(it, name, params, object : PerformanceCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("callInAppletProcess:success : ${it.appId}")
                    callback?.onSuccess(result)
                }

                override fun onError(code: Int, msg: String?) {
                    FinAppTrace.d("callInAppletProcess:fail : ${it.appId}")
                    // The router's error code is kept, but its message is replaced with "failure".
                    callback?.onError(code, "failure")
                }

                override fun onCancel() {
                    FinAppTrace.d("callInAppletProcess:cancel : ${it.appId}")
                    // A cancel is reported as error 9998. callJS and both WebView getters use the
                    // same code for a cancel.
                    callback?.onError(9998, "cancel")
                }
            })
        }, {
            FinAppTrace.d("callInAppletProcess, no applet process matched! $appId")
            // 15005 means the router found no process for this appId.
            callback?.onError(15005, "no applet process")
        })
    }

    override fun setActivityTransitionAnim(anim: Anim) {
        // Qualified so that the package-level function is called, not this override
        com.syvonix.lib.applet.anim.setActivityTransitionAnim(anim)
    }

    override fun callJS(appId: String, event: String?, param: String?, count: Int, callback: FinCallback<String?>) {
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            // Event, param and count are handed to subscribeWebCallback unchanged.
            FinAppAIDLRouter.subscribeWebCallback(it, event, param, count, object : PerformanceCallback.ApiCallback() {
                override fun onError(code: Int, msg: String?) {
                    // The router's code is kept, but its message is replaced with a fixed text.
                    callback.onError(code, "Call js function failed!")
                }

                override fun onSuccess(result: String?) {
                    // A null result is delivered as "", so success never passes null to the
                    // callback despite its nullable type.
                    callback.onSuccess(result ?: "")
                }

                override fun onCancel() {
                    callback.onError(9998, "canceled")
                }

            })
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            callback.onError(15005, "no applet process")
        })
    }

    override fun captureAppletPicture(appId: String, fullScreen: Boolean, callback: FinCallback<Bitmap?>) {
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(appId, {
            FinAppAIDLRouter.capturePicture(it, fullScreen, object : CaptureCallbackHolder.BitmapCallback2 {
                override fun onBitmap(bitmap: Bitmap?) {
                    if (bitmap == null) {
                        // A null bitmap becomes error 9997, so onSuccess only ever receives a
                        // non-null bitmap.
                        callback.onError(9997, "Capture bitmap failed")
                    } else {
                        callback.onSuccess(bitmap)
                    }
                }
            })
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            // No matching process is reported as 15005, as in the other router calls.
            callback.onError(15005, "no applet process")
        })
    }

    override fun searchApplet(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        // Delegates to the manager; with no manager the callback is never called.
        finAppManager?.searchApplets(searchAppletRequest, callback)
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        // Works only on the applet the pool reports as current. With none, it fails at once with
        // 15005 before any router call.
        val currentAppId = getCurrentAppletId()
        if (currentAppId == null) {
            callback.onError(15005, "no applet running : $currentAppId")
            return
        }
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(currentAppId, { finAppProcess ->
            FinAppAIDLRouter.getCurrentWebViewUrl(finAppProcess, object : PerformanceCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:success : ${finAppProcess.appId}")
                    // The reply is parsed as a JSON object. The url is taken only when the "url"
                    // member exists and is a primitive, so {"url":"x"} yields "x", while a missing
                    // key, a JSON null or {"url":{}} yields null through onSuccess rather than an
                    // error.
                    val json = gSon.fromJson(result, JsonObject::class.java)
                    val url = json.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                    callback.onSuccess(url)
                }

                override fun onError(code: Int, msg: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:fail : ${finAppProcess.appId}")
                    callback.onError(code, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewURL:cancel : ${finAppProcess.appId}")
                    callback.onError(9998, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewURL, no applet process matched! $currentAppId")
            callback.onError(15005, "no applet process")
        })
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        val currentAppId = getCurrentAppletId()
        if (currentAppId == null) {
            callback.onError(15005, "no applet running")
            return
        }
        // Uses the same router call as getCurrentWebViewURL, but reads the "userAgent" member of
        // the JSON reply instead of "url".
        FinAppAIDLRouter.checkProcessAndRunForSdkApi(currentAppId, { finAppProcess ->
            FinAppAIDLRouter.getCurrentWebViewUrl(finAppProcess, object : PerformanceCallback.ApiCallback() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:success : ${finAppProcess.appId}")
                    val json = gSon.fromJson(result, JsonObject::class.java)
                    // Same primitive check as above: a missing key, a JSON null or a nested value
                    // gives null through onSuccess.
                    val userAgent = json.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString
                    callback.onSuccess(userAgent)
                }

                override fun onError(code: Int, msg: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:fail : ${finAppProcess.appId}")
                    callback.onError(code, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewUserAgent:cancel : ${finAppProcess.appId}")
                    callback.onError(9998, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewUserAgent, no applet process matched! $currentAppId")
            callback.onError(15005, "no applet process")
        })
    }

    override fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo?>) {
        // Delegates to the manager; with no manager the callback is never called.
        finAppManager?.parseAppletInfoFromWXQrCode(qrCode, apiServer, callback)
    }

    override fun generateTokenWithOriginText(originText: String): String {
        // The text to encode is "1&", the original, "&" and the current epoch milliseconds. For
        // example, "abc" at 123 ms gives "1&abc&123", and that whole string's length is passed
        // with it. The plain text therefore differs on each call, even for the same original.
        val targetText = "1&$originText&${System.currentTimeMillis()}"
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().encodeSMContent(targetText, targetText.length)
    }

    override fun originTextWithToken(token: String): String {
        val decodeText = FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(token, token.length)
        // Reverses that layout: a decoded "1&abc&123" yields "abc". The result is cut at the first
        // "&" after the prefix, so an original of "a&b" comes back as "a". If "1&" is absent,
        // substringAfter keeps the whole decoded text.
        return decodeText.substringAfter("1&").substringBefore("&")
    }

    override fun setAppletOpenTypeHandler(appletOpenTypeHandler: IAppletOpenTypeHandler) {
        FinAppClient.setAppletOpenTypeHandler(appletOpenTypeHandler)
    }

    /**
     * Created on first use by the local branch of setCookie or removeCookie, then reused. Kotlin's
     * default lazy is synchronized, so concurrent first calls still create a single instance.
     */
    private val cookieManager by lazy {
        WebViewCookieManager()
    }

}
