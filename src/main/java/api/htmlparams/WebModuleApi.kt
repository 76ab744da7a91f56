/*
 * Bridges calls from web pages to native features of the hosting applet activity. invokeApi
 * accepts two outer names. jssdkConfig goes to an AIDL server session, and its result is posted
 * back through MainThread's handler. invokeMiniProgramAPI carries an inner "name" that dispatchApi
 * routes to a built-in method or, failing that, to a delegate plugin found in apiMap. Most
 * built-in methods unwrap the "arg" object, fail when it is absent, and hand the rest to lazily
 * created module handlers. Lifecycle events and activity results are fanned out to the delegate
 * plugins, and plugin results pass through ErrMsgCallback so their errMsg carries the outer API
 * name.
 */
package api.htmlparams

import android.content.Intent
import android.net.Uri
import android.os.RemoteException
import app.api.NavigateHandler
import app.bridge.PerformanceCallback
import app.file.FileModuleHandler
import app.image.ImageModuleHandler
import app.request.DownloadTask
import app.request.RequestModuleHandler
import app.storage.StorageModuleHandler
import app.util.MainThread
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.ApisManager.BridgeCallback
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.BaseApi.CallbackWrapper
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.PageWebView
import org.json.JSONException
import org.json.JSONObject

/**
 * Each plugin in delegatePlugins is registered under every name its apis() returns, and receives
 * every lifecycle event this class gets.
 */
internal class WebModuleApi(
    private val activity: FinAppHomeActivity,
    private val delegatePlugins: List<IApi>,
    private val apiListener: ApiListener
) : BaseApi(activity) {

    /**
     * Apart from invokeMiniProgramAPI and jssdkConfig, which apis() exposes, these strings are
     * matched against the "name" field inside an invokeMiniProgramAPI call.
     */
    companion object {
        const val NAVIGATE_TO = "navigateTo"
        const val NAVIGATE_BACK = "navigateBack"
        const val SWITCH_TAB = "switchTab"
        const val REDIRECT_TO = "redirectTo"
        const val RE_LAUNCH = "reLaunch"
        const val GET_ENV = "getEnv"
        const val POST_MESSAGE = "postMessage"
        const val GET_APPLET_INFO = "getAppletInfo"
        const val DOWNLOAD_FILE = "downloadFile"
        const val OPEN_DOCUMENT = "openDocument"
        const val CHOOSE_IMAGE = "chooseImage"
        /**
         * Also used as the prefix of rewritten errMsg values and as the API name handed to the
         * storage, request and image handlers.
         */
        const val INVOKE_MINI_PROGRAM_API_NAME = "invokeMiniProgramAPI"
        /**
         * This is an event name sent by postMessage to the service layer; dispatchApi never
         * matches it.
         */
        const val NOTIFY_BIND_MESSAGE = "onBindMessage"
        const val GET_IMAGE_INFO = "getLocalImgData"
        const val REQUEST = "request"
        const val CLOSE = "close"
        const val EXIT_MINI_PROGRAM = "exitMiniProgram"
        const val SET_STORAGE = "setStorage"
        const val CLEAR_STORAGE = "clearStorage"
        const val GET_STORAGE = "getStorage"
        const val GET_STORAGE_INFO = "getStorageInfo"
        const val REMOVE_STORAGE = "removeStorage"
        const val JSSDK_CONFIG = "jssdkConfig"
        const val CAN_GO_BACK = "canGoBack"
        const val CAN_NAVIGATE_BACK = "canNavigateBack"
        const val NAVIGATE_TO_MINI_PROGRAM = "navigateToMiniProgram"
        const val NAVIGATE_BACK_MINI_PROGRAM = "navigateBackMiniProgram"
        const val SET_NAVIGATION_BAR_TITLE = "setNavigationBarTitle"
    }

    /**
     * Each handler is built on first use, so a page that never touches files, storage or images
     * never creates those objects; the file and storage handlers receive this API instance as
     * well.
     */
    private val mFileModuleHandler by lazy { FileModuleHandler(activity, this, apiListener) }

    private val mDownloadModuleHandler by lazy { DownloadTask(activity, apiListener) }

    private val imageModuleHandler by lazy { ImageModuleHandler(activity, apiListener) }

    private val appletNavigateModuleHandler by lazy { NavigateHandler(activity, apiListener) }

    private val storageModuleHandler by lazy { StorageModuleHandler(activity, this, apiListener) }

    private val requestModuleHandler by lazy { RequestModuleHandler(activity, apiListener.appContext) }

    /**
     * Built once at construction. If two plugins declare the same name, the later one in the list
     * wins because put overwrites. A name equal to a built-in constant is never looked up here,
     * because dispatchApi's when branches match it first.
     */
    private val apiMap = mutableMapOf<String, IApi>().apply {
        delegatePlugins.forEach { api ->
            api.apis().forEach { it ->
                put(it, api)
            }
        }
    }

    /**
     * Wraps the caller's callback for plugin calls so that every result, including null data, gets
     * an errMsg reporting invokeMiniProgramAPI instead of the plugin's own API name.
     */
    class ErrMsgCallback(private val callback: CallbackWrapper, private val apiName: String) : ICallback {

        override fun onSuccess(data: JSONObject?) {
            callback.onSuccess(assembleResult(data, apiName, "ok"))
        }

        override fun onCancel(data: JSONObject?) {
            callback.onCancel(assembleResult(data, apiName, "cancel"))
        }

        override fun onFail(data: JSONObject?) {
            callback.onFail(assembleResult(data, apiName, "fail"))
        }

        override fun onFail() = onFail(null)

        override fun onCancel() = onCancel(null)

        override fun startActivity(intent: Intent?) {
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, code: Int) {
            callback.startActivityForResult(intent, code)
        }

        /**
         * Mutates and returns the plugin's object, or a new one when data is null. Example: a null
         * data with result "fail" yields {"errMsg":"invokeMiniProgramAPI:fail"}. Existing errMsg
         * "scanCode:ok" with apiName "scanCode" becomes "invokeMiniProgramAPI:ok", and the result
         * argument is then ignored.
         */
        private fun assembleResult(data: JSONObject?, apiName: String, result: String): JSONObject {
            val resultBean = data ?: JSONObject()
            try {
                if (!resultBean.has("errMsg")) {
                    resultBean.put("errMsg", String.format("%s:%s", INVOKE_MINI_PROGRAM_API_NAME, result))
                } else {
                    val oldMsg = resultBean.getString("errMsg")
                    resultBean.put("errMsg", oldMsg.replace(apiName, INVOKE_MINI_PROGRAM_API_NAME))
                }
            } catch (e: JSONException) {
                // On a JSON error the object is returned unchanged after logging, so the caller
                // still receives a result.
                FinAppTrace.e("Api", "assemble result exception!")
            }
            return resultBean
        }
    }

    /**
     * A null name or param returns without touching the callback, and any name other than the two
     * in apis() is ignored the same way.
     */
    override fun invokeApi(apiName: String?, param: JSONObject?, callback: CallbackWrapper) {
        if (param == null || apiName == null) {
            return
        }
        when (apiName) {
            JSSDK_CONFIG -> {
                // The request runs inside an AIDL session obtained for getJSSDKConfig. Each
                // outcome is re-posted through MainThread's handler, so the page callback runs on
                // that handler's thread rather than the thread the session reports on.
                apiListener.invokeAidlServerApi("getJSSDKConfig") { session ->
                    session.getJsSdkConfig(param.toString(), object : PerformanceCallback.ApiCallback() {
                        override fun onSuccess(data: String?) {
                            MainThread.getMainHandler2().post {
                                // The data string is parsed into a nested object; for example, a
                                // null data gives {"errMsg":"jssdkConfig:ok","data":{}}.
                                callback.onSuccess(JSONObject().put("errMsg", JSSDK_CONFIG + ":ok").put("data", data?.let { JSONObject(it) } ?: JSONObject()))
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            MainThread.getMainHandler2().post {
                                // For example, code -1 and message null produce errMsg
                                // "jssdkConfig:fail, code=-1, message=null".
                                callback.onFail(JSONObject().put("errMsg", JSSDK_CONFIG + ":fail, code=$code, message=$message"))
                            }
                        }

                        override fun onCancel() {
                            MainThread.getMainHandler2().post {
                                callback.onCancel()
                            }
                        }
                    })
                }
            }
            INVOKE_MINI_PROGRAM_API_NAME -> {
                dispatchApi(apiName, param, callback)
            }
        }
    }

    /**
     * Requires a non-empty param whose "name" is non-blank. optString returns an empty string for
     * a missing key, so a missing name fails here too, with no data.
     */
    private fun dispatchApi(apiName: String, param: JSONObject, callback: CallbackWrapper) {
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val name = param.optString("name")
        if (name.isNullOrBlank()) {
            callback.onFail()
            return
        }

        when (name) {
            NAVIGATE_TO -> navigateTo(param, callback)
            NAVIGATE_BACK -> navigateBack(param, callback)
            REDIRECT_TO -> redirectTo(param, callback)
            SWITCH_TAB -> switchTab(param, callback)
            RE_LAUNCH -> reLaunch(param, callback)
            GET_ENV -> getEnv(callback)
            POST_MESSAGE -> postMessage(param, callback)
            GET_APPLET_INFO -> getAppletInfo(callback)
            // Passes the outer API name, which is always invokeMiniProgramAPI on this path, to the
            // download task.
            DOWNLOAD_FILE -> downloadFile(apiName, param, callback)
            OPEN_DOCUMENT -> {
                openDocument(param, callback)
            }
            CHOOSE_IMAGE -> chooseImage(param, callback)
            GET_IMAGE_INFO -> getLocalImgData(param, callback)
            REQUEST -> request(param, callback)
            // Both names share one implementation.
            CLOSE, EXIT_MINI_PROGRAM -> close(callback)
            SET_STORAGE -> setStorage(param, callback)
            CLEAR_STORAGE -> clearStorage(callback)
            GET_STORAGE -> getStorage(param, callback)
            GET_STORAGE_INFO -> getStorageInfo(callback)
            REMOVE_STORAGE -> removeStorage(param, callback)
            CAN_GO_BACK -> canGoBack(param, callback)
            CAN_NAVIGATE_BACK -> canNavigateBack(param, callback)
            NAVIGATE_TO_MINI_PROGRAM -> navigateToMiniProgram(param, callback)
            NAVIGATE_BACK_MINI_PROGRAM -> navigateBackMiniProgram(param, callback)
            SET_NAVIGATION_BAR_TITLE -> setNavigationBarTitle(param, callback)
            else -> {
                // Unknown names fall back to a plugin; a name with no plugin fails with no data.
                if (apiMap.keys.contains(name)) {
                    apiMap[name]?.invoke(name, param, ErrMsgCallback(callback, name))
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Closes the applet UI at once, then 500 ms later asks the AIDL server to finish the running
     * applet by appId. Success is reported immediately, before the delayed call runs, and a
     * RemoteException from it is only printed.
     */
    private fun close(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.closeApplet()
        MainThread.getMainHandler2().postDelayed({
            activity.invokeAidlServerApi("finishRunningApplet") { session ->
                try {
                    session.finishRunningApplet(activity.appContext.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)
        callback.onSuccess(null)
    }

    /**
     * Unwraps a CallbackWrapper to reach the bridge that issued the call. When that bridge is a
     * PageWebView its view id tags the message; otherwise 0 is used.
     */
    private fun postMessage(param: JSONObject, callback: ICallback) {
        val originCallback = if (callback is CallbackWrapper) {
            callback.getOriginCallback()
        } else {
            callback
        }
        val view = (originCallback as? BridgeCallback)?.getBridge()
        val viewId = (view as? PageWebView)?.getViewId() ?: 0
        // Example: arg {"a":1} is forwarded as-is, while arg hello becomes "hello" with quotes. A
        // missing arg is an empty string, fails to parse, and is sent as a quoted empty string.
        var parameter = param.optString("arg")
        val argsJson = try {
            JSONObject(parameter)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        // Non-JSON arguments are forwarded as a quoted string
        if (argsJson == null) {
            parameter = JSONObject.quote(parameter)
        }
        activity.notifyServiceSubscribeHandler(NOTIFY_BIND_MESSAGE, parameter, viewId)
        callback.onSuccess(null)
    }

    /**
     * Null fields are replaced by empty strings so every key is present; path comes from the
     * current page, or an empty string when there is none.
     */
    private fun getAppletInfo(callback: ICallback) {
        val finAppInfo = activity.mFinAppInfo
        try {
            callback.onSuccess(
                    JSONObject()
                            .put("appId", finAppInfo.appId ?: "")
                            .put("appTitle", finAppInfo.appTitle ?: "")
                            .put("appAvatar", finAppInfo.appAvatar ?: "")
                            .put("appDescription", finAppInfo.appDescription ?: "")
                            .put("appThumbnail", finAppInfo.appThumbnail ?: "")
                            .put("userId", finAppInfo.userId ?: "")
                            .put("path", activity.currentPage?.pagePath ?: "")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Needs an "arg" object. For every event except navigateBack, the url is normalised: one
     * leading slash is dropped, the path gains ".html" if it lacks it, and the query is kept.
     * Example: "/pages/index?id=1" becomes "pages/index?id=1", whose path is "pages/index" and
     * rest "?id=1", giving "pages/index.html?id=1".
     */
    private fun navigate(eventName: String, param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        if (eventName != NAVIGATE_BACK) {
            var url = param2.optString("url")
            FinAppTrace.d("WebModule", "onPageEvent url : $url")
            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }
            url = url.removePrefix("/")
            val uri = Uri.parse(url)
            val path = uri.path
            FinAppTrace.d("WebModule", "onPageEvent path : $path")
            // A url with no path part, such as a bare query, fails here before anything is sent to
            // the container.
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            val rest = url.removePrefix(path)
            FinAppTrace.d("WebModule", "onPageEvent rest : $rest")
            var mPath = path
            if (!path.endsWith(".html")) {
                mPath = "$mPath.html"
            }
            mPath += rest
            try {
                param2.put("url", mPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The possibly rewritten arg is serialised and handed to the container with the original
        // callback, which reports the outcome; navigateBack's arg goes through unchanged.
        activity.finAppletContainer.onPageEvent(callback, eventName, param2.toString())
    }

    private fun navigateTo(param: JSONObject, callback: ICallback) {
        navigate(NAVIGATE_TO, param, callback)
    }

    private fun navigateBack(param: JSONObject, callback: ICallback) {
        navigate(NAVIGATE_BACK, param, callback)
    }

    private fun switchTab(param: JSONObject, callback: ICallback) {
        navigate(SWITCH_TAB, param, callback)
    }

    private fun redirectTo(param: JSONObject, callback: ICallback) {
        navigate(REDIRECT_TO, param, callback)
    }

    private fun reLaunch(param: JSONObject, callback: ICallback) {
        navigate(RE_LAUNCH, param, callback)
    }

    /**
     * True only when the current page has an HTML overlay; with no current page the answer is
     * false.
     */
    private fun canGoBack(param: JSONObject, callback: ICallback) {
        val canGoBack = activity.currentPage?.hasHtmlOverlay() ?: false
        callback.onSuccess(JSONObject().put("canGoBack", canGoBack))
    }

    private fun canNavigateBack(param: JSONObject, callback: ICallback) {
        val canNavigateBack = activity.finAppletContainer.canNavigateBack()
        callback.onSuccess(JSONObject().put("canNavigateBack", canNavigateBack))
    }

    /**
     * Checks only that "arg" exists, then passes the whole param, name included, to the navigate
     * handler; any exception becomes a failure with no data.
     */
    private fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateToApp(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            appletNavigateModuleHandler.navigateBack(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Forwards the whole param, without unwrapping or checking "arg", to the page-level
     * setNavigationBarTitle API.
     */
    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        activity.finAppletContainer
            .invokePageApi("setNavigationBarTitle", param.toString(), false, callback)
    }

    /**
     * The storage methods pass the unwrapped arg plus invokeMiniProgramAPI as the API name, and
     * the storage handler reports results through the given callback.
     */
    private fun setStorage(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.setStorage(INVOKE_MINI_PROGRAM_API_NAME, param2, callback)
    }

    private fun getStorage(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.getStorage(INVOKE_MINI_PROGRAM_API_NAME, param2, callback)
    }

    /**
     * getStorageInfo and clearStorage need no arg, so they skip the arg check.
     */
    private fun getStorageInfo(callback: ICallback) = storageModuleHandler.getStorageInfo(INVOKE_MINI_PROGRAM_API_NAME, callback)

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        storageModuleHandler.removeStorage(INVOKE_MINI_PROGRAM_API_NAME, param2, callback)
    }

    private fun clearStorage(callback: ICallback) = storageModuleHandler.clearStorage(INVOKE_MINI_PROGRAM_API_NAME, callback)

    /**
     * Reports {"miniprogram":true} without reading any input.
     */
    private fun getEnv(callback: ICallback) {
        try {
            callback.onSuccess(JSONObject().put("miniprogram", true))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun downloadFile(param1: String, param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            // Only url and header are copied. header is read with optString, so a header object
            // arrives as its JSON text, and a missing key becomes an empty string.
            mDownloadModuleHandler.download(param1, JSONObject().put("url", param2.optString("url")).put("header", param2.optString("header")), callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun openDocument(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            // Only filePath and fileType are copied; a missing key becomes an empty string.
            mFileModuleHandler.openDocument(JSONObject().put("filePath", param2.optString("filePath")).put("fileType", param2.optString("fileType")), callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun request(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        // The whole arg object goes to the request handler, unlike download and openDocument,
        // which copy selected keys.
        requestModuleHandler.request(INVOKE_MINI_PROGRAM_API_NAME, param2, callback)
    }

    /**
     * count defaults to 0 when absent. A missing sizeType or sourceType array makes put receive
     * null, which removes that key from the new object instead of storing it.
     */
    private fun chooseImage(param: JSONObject, callback: CallbackWrapper) {
        FinAppTrace.d("WebModule", "chooseImage param=$param")
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            imageModuleHandler.chooseImage(INVOKE_MINI_PROGRAM_API_NAME,
                    JSONObject()
                            .put("count", param2.optInt("count"))
                            .put("sizeType", param2.optJSONArray("sizeType"))
                            .put("sourceType", param2.optJSONArray("sourceType")), callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val param2 = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            // Maps getLocalImgData to the image handler's getImageInfo, passing only path.
            imageModuleHandler.getImageInfo(JSONObject().put("path", param2.optString("path")), callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Lifecycle events reach only the delegate plugins; the lazily created module handlers are not
     * notified.
     */
    override fun onPause() {
        delegatePlugins.forEach { it.onPause() }
    }

    override fun onResume() {
        delegatePlugins.forEach { it.onResume() }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { it.onDestroy() }
    }

    override fun onCreate() {
        delegatePlugins.forEach { it.onCreate() }
    }

    /**
     * Only these two names are registered with the host; every inner name is reached through
     * invokeMiniProgramAPI.
     */
    override fun apis(): Array<String> = arrayOf(INVOKE_MINI_PROGRAM_API_NAME, JSSDK_CONFIG)

    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach { it.onNewIntent(intent) }
    }

    /**
     * Codes 1017 and 1018 reach the image handler and then still every plugin; all other codes
     * reach only the plugins.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Results of the image picker requests
        if (requestCode == 1017 || requestCode == 1018) {
            imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
        }
        delegatePlugins.forEach {
            it.onActivityResult(requestCode, resultCode, data, callback)
        }
    }
}
