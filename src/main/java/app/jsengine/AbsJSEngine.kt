/*
 * Receives bridge calls from the service-side script, logs each one through XLog, and passes it
 * on. Synchronous and asynchronous invokes go to the ApisManager held by AppService. Lifecycle
 * publishes go to the loader's service handler or the event listener, and other publishes go to
 * page subscribers. Every container-derived property is a getter chained from appService.activity,
 * so each read walks the chain again instead of holding a copy. Replies to the script are built as
 * "javascript:" strings and passed to evaluateJs, whose base version only logs them. At startup a
 * page path is resolved to a package, packages are fetched off the UI thread, and the
 * WebViewManager is prepared and injectPackages called back on the UI thread.
 */
package app.jsengine

import android.webkit.ValueCallback
import app.devtools.RemoteDebugManager
import app.display.JsonUtils
import app.display.StringUtils
import app.display.UiThreadUtils
import app.packages.ElementStyles
import app.settings.AppletDebugPreferences
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.xlog.XLog
import debug.console.CanvasPaint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Base for the service-side JS engines: logs every bridge call and routes it to ApisManager, the
 * branoRia or page listeners. Subclasses supply the script execution and package injection.
 */
abstract class AbsJSEngine(val appService: AppService) : JsEngine {
    private val TAG = "AbsJSEngine"
    /**
     * Computed on the first publish and then fixed for this engine's lifetime, so a later change
     * to the standalone setting is not picked up. It reads homeActivity, so it must not be touched
     * before appService.activity is usable.
     */
    private val useStandaloneBranoRia: Boolean by lazy {
        CanvasPaint.isStandaloneBranoRiaEnabled(homeActivity)
    }
    val homeActivity: FinAppHomeActivity
        get() = appService.activity
    val appConfig: AppConfig
        get() = finAppletContainer.appConfig
    val eventListener: OnEventListener
        get() = appService.mEventListener
    val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig
    val appDataSource: AppDataSource
        get() = finAppletContainer.appDataSource
    val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo
    val finAppletContainer: FinAppletContainer
        get() = homeActivity.finAppletContainer
    val packageCache: ElementStyles
        get() = appDataSource.packageCache
    val webViewManager: WebViewManager
        get() = appDataSource.webViewManager

    abstract fun injectPackages(packages: List<Package>)

    /**
     * The base version runs nothing and only logs when flag is true. Bridge replies pass false
     * because logBridge has already recorded them.
     */
    override fun evaluateJs(js: String, flag: Boolean) {
        if (flag) {
            XLog.logJs(finAppInfo.appId, js)
        }
    }

    override fun evaluateJsWithCallback(js: String?, callback: ValueCallback<String>?) {
        XLog.logJs(finAppInfo.appId, js)
    }

    override fun callback(event: String?, params: String?) {
        XLog.logBridge(finAppInfo.appId, "callback", null, params)
        // Event and params go in unquoted, so both must already be JS expressions. For example,
        // callback id 3 with params {"errMsg":"ok"} gives
        // invokeCallbackHandler(3,{"errMsg":"ok"}).
        val format =
            String.format(
                "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)",
                event,
                params
            )
        evaluateJs(format, false)
    }

    override fun release() {
    }

    override fun invoke(event: String?, params: String?): String {
        XLog.logBridge(finAppInfo.appId, "invoke", event, params)
        // Synchronous path: the caller gets whatever handleSyncEvent returns, and there is no
        // callback id.
        val result = appService.mApisManager.handleSyncEvent(Event(event, params))
        return result
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            String.format(
                "api invoke, event=%s, params=%s, callbackId=%s",
                event,
                params,
                callbackId
            )
        )
        XLog.logBridge(finAppInfo.appId, "invoke", event, params)
        // "applyUpdate" is intercepted here and never reaches ApisManager.
        if ("applyUpdate" == event) {
            notifyApplyUpdate()
        } else {
            // This engine is passed as the bridge so ApisManager can answer through callback with
            // the callbackId.
            appService.mApisManager.handleEvent(Event(event, params, callbackId), this)
        }
    }

    private fun notifyApplyUpdate() {
        eventListener.onApplyUpdate()
    }

    override fun setBackgroundColor(color: Int) {
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            TAG,
            String.format("service publish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        )
        XLog.logBridge(finAppInfo.appId, "publish", event, params)
        // In standalone branoRia mode the console gets the first claim on each event. If it
        // handles the event, nothing below runs.
        if (useStandaloneBranoRia && finAppletContainer.branoRia
                .handlePublish(event, params, viewIds)
        ) {
            return
        }
        // Only the H5 log message is traced without being forwarded. Any other unlisted event,
        // canvas-prefixed or not, goes to page subscribers.
        when (event) {
            "custom_event_H5_LOG_MSG" -> FinAppTrace.d(params)
            "custom_event_appDataChange" -> notifyPageSubscribe(event, params, viewIds)
            "custom_event_serviceReady" -> handleServiceReady(params)
            "custom_event_serviceStart" -> handleServiceStart(params)
            "custom_event_onLaunchCalled" -> notifyLaunchCalled()
            "custom_event_initLogs" -> notifyPageSubscribe(event, params, viewIds)
            else -> if (event != null && event.startsWith("custom_event_canvas")) {
                notifyPageSubscribe(event, params, viewIds)
            } else {
                notifyPageSubscribe(event, params, viewIds)
            }
        }
    }

    private fun notifyLaunchCalled() {
        eventListener.onLaunchCalled()
    }

    override fun webCallback(event: String?, params: String?) {
        XLog.logBridge(finAppInfo.appId, "webCallback", null, params)
        val js =
            String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", event, params)
        evaluateJs(js, false)
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        XLog.logBridge(finAppInfo.appId, "webInvoke", event, params)
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            TAG,
            String.format("service webPublish(), event=%s, params=%s, viewIds=%s", event, params, viewIds)
        )
        XLog.logBridge(finAppInfo.appId, "webPublish", event, params)
        notifyWebSubscribe(event, params, viewIds)
    }

    private fun notifyPageSubscribe(event: String?, params: String?, viewIds: String?) {
        // The viewIds JSON string is turned into the int array that the listener takes.
        eventListener.notifyPageSubscribeHandler(event, params, JsonUtils.parseToIntArray(viewIds))
    }

    private fun notifyWebSubscribe(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyWebSubscribeHandler(event, params, JsonUtils.parseToIntArray(viewIds))
    }

    fun notifyServiceSubscribe(event: String?, params: String?) {
        // Sends the event to the script with webview id 0.
        appService.subscribeHandler2(event, params)
    }

    /**
     * 保存启动参数，并转换为包含 path、query 和 referrerInfo 的 JSON
     */
    fun buildLaunchOptions(params: FinAppInfo.StartParams?): JSONObject? {
        // Stored before the null check, so passing null also clears the saved start params.
        appDataSource.startParams = params
        if (params == null) {
            return null
        }
        val options = JSONObject()
        // "pages/index.html" becomes "pages/index". A null pageURL means the path key is left out,
        // because JSONObject.put with a null value removes the key.
        options.put("path", params.pageURL?.removeSuffix(".html"))
        if (!params.launchParams.isNullOrBlank()) {
            // Example: "a=1&b=&=2&c=x=y" gives {a:"1", c:"x=y"}. "b=" is dropped because "=" is
            // the last character, "=2" because the key would be empty, and a pair with no "="
            // because the index is -1. A repeated key keeps its last value.
            val pairs = params.launchParams.split("&".toRegex()).toTypedArray()
            val query = JSONObject()
            for (pair in pairs) {
                val index = pair.indexOf("=")
                if (index > 0 && index < pair.length - 1) {
                    query.put(pair.substring(0, index), pair.substring(index + 1))
                }
            }
            options.put("query", query)
        }
        val referrerInfo = params.referrerInfo
        if (referrerInfo != null) {
            // Round-tripped through toString, so a non-JSON string throws JSONException out of
            // this method.
            options.put("referrerInfo", JSONObject(referrerInfo.toString()))
        }
        return options
    }

    fun isDebugEnabled(): Boolean {
        // The explicit enable and forbid modes win. Any other mode defers to the per-app stored
        // preference.
        when (finAppConfig.appletDebugMode) {
            FinAppConfig.AppletDebugMode.appletDebugModeEnable -> return true
            FinAppConfig.AppletDebugMode.appletDebugModeForbidden -> return false
            else -> {}
        }
        return createAppletContext().isDebugEnabled()
    }

    private fun createAppletContext(): AppletDebugPreferences {
        return AppletDebugPreferences(appService.context, finAppInfo.appId)
    }

    private fun handleServiceReady(params: String?) {
        // Repeated serviceReady publishes are ignored. The flag is set before the handler runs, so
        // a re-entrant publish is ignored too.
        if (appService.serviceReady) {
            return
        }
        appService.serviceReady = true
        finAppletContainer.loader.serviceHandler.onServiceReady(eventListener, params)
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.onWebViewDetached(getAppId2())
        }
    }

    private fun handleServiceStart(params: String?) {
        finAppletContainer.loader.serviceHandler.onServiceStart(eventListener, params)
    }

    fun injectPageFrameAndPackageJs() {
        // Example: rootPath "/pages/home" gives "pages/home". A non-blank start pageURL
        // "/pages/detail" replaces it with "pages/detail".
        val rootPath = appConfig!!.rootPath

        val defPath = rootPath.removePrefix("/")
        var path = defPath
        val startParams = finAppInfo.startParams
        FinAppTrace.d(TAG, "injectPageFrameAndPackageJs startParams : $startParams")
        if (startParams?.pageURL?.isNotBlank() == true) {
            val pageURL = startParams.pageURL
            path = pageURL.removePrefix("/")
        }
        var pack = packageCache.findPackage(path)
        // If no package contains the path, fall back to the main package and its first non-blank
        // page. If there is none, fall back to the root path.
        if (pack == null) {
            pack = packageCache.getMainPackage()
            path = StringUtils.ifEmptyOrElse(pack?.pages?.firstOrNull { !it.isNullOrBlank() }) { defPath }
        }
        FinAppTrace.d(TAG, "injectPageFrameAndPackageJs path : $path, pack : $pack")
        // Package lookup runs off the UI thread. Both outcomes hop back with runOnUiThread before
        // touching the WebViewManager or the listener.
        UiThreadUtils.doAsync(this) {
            packageCache.getPackages(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d(TAG, "injectPageFrameAndPackageJs getPackages result : $result")
                    homeActivity.runOnUiThread {
                        // prepare is called before injectPackages on every success.
                        webViewManager.prepare()
                        injectPackages(result)
                    }
                }
                override fun onError(code: Int, message: String?) {
                    FinAppTrace.e(TAG, "getPageFile onError $code, $message")
                    homeActivity.runOnUiThread {
                        // pack here may be the main-package fallback rather than the package the
                        // path was first looked up in.
                        onGetPackageFailed2(path, pack, code, message)
                    }
                }
                override fun onProgress(status: Int, message: String?) {
                }
            })
        }
    }
    fun onGetPackageFailed2(path: String, pack: Package?, code: Int, message: String?) {
        eventListener.onGetPackageFailed(path, pack, code, message)
    }

    fun loadPackageLinks(packages: List<Package>): List<String> {
        // Each package's meta file in the packages dir is read as JSON, and its "links" array has
        // links already marked as injected filtered out.
        val candidateList = packageCache.getPackagesDir()
        return packages.map { pack ->
            try {
                val fileName = ElementStyles.getPackageMetaFileName(pack)
                val distFile = File("$candidateList/$fileName")
                val packMetaJs: String = distFile.readText()
                val packMetaJson = JSONObject(packMetaJs)
                val linksJson: JSONArray? = packMetaJson.optJSONArray("links")
                var links = if (linksJson == null) {
                    null
                } else {
                    val list: List<String>? = JsonUtils.toList(linksJson)
                    list?.filter { !packageCache.isLinkInjected(it) }
                }
                FinAppTrace.d(TAG, "loadPackageJs links : $links")
                // The remaining links are marked before the next package in the list is read.
                packageCache.markLinksInjected(links)
                links ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten()
    }

    /**
     * The scripts of the links [loadPackageLinks] gives, read from the applet's source dir and
     * joined in order; a link with no file there is skipped.
     */
    fun loadPackageJs(packages: List<Package>): String {
        val dir = appConfig.getMiniAppSourcePath(homeActivity)
        return loadPackageLinks(packages).mapNotNull { link ->
            File(dir, link).takeIf { it.isFile }?.readText()
        }.joinToString(";\n")
    }

}
