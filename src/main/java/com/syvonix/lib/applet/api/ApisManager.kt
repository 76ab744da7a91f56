package com.syvonix.lib.applet.api

import android.content.Intent
import android.view.View
import app.api.ApmReportApi
import app.api.AppletNavigationApi
import app.api.AuthorizeApi
import app.api.FavoriteApi
import app.api.ManageAppletApi
import app.api.ui.AlertApi
import app.api.ui.ButtonApi
import app.api.ui.DialogApi
import app.api.ui.KeyboardApi
import app.api.ui.NavigationBarApi
import app.api.ui.PageScrollApi
import app.api.ui.PullDownRefreshApi
import app.api.ui.TabBarApi
import app.apievent.finAppletApiEventTypes
import app.audio.BackgroundAudioApi
import app.branoria.BranoRiaApi
import app.bridge.AidlServiceSession
import app.canvas.CanvasModule
import app.image.CameraModule
import app.image.ChooseMediaModule
import app.image.ImageModule
import app.image.VideoModule
import app.performance.PerformanceApi
import app.request.DownloadFileApi
import app.request.RequestApi
import app.request.TaskAbortApi
import app.request.UploadFileApi
import app.share.ShareMenuApi
import app.tcpsocket.TcpSocketModule
import app.websocket.WebSocketModule
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * The service side's API registry: it builds the API modules, hands each call from the JS engine
 * to the module that lists its name (or to one the host registered through
 * FinAppClient.extensionApiManager) and sends the answer back over the bridge.
 */
class ApisManager(private val activity: FinAppHomeActivity) {

    private val apis = HashMap<String, IApi>()

    /** The calls waiting for an activity result, by request code. */
    private val resultCallbacks = HashMap<Int, ICallback>()

    /** The last asynchronous call's answer: it hears the result of a screen its API started itself. */
    var lastCallback: ICallback? = null
        private set

    /** What the modules are given of the applet: its context, config and the main process. */
    val apiListener: ApiListener = object : ApiListener {
        override val appContext get() = activity.appContext
        override val appConfig get() = activity.finAppletContainer.appConfig
        override fun invokeAidlServerApi(apiName: String, api: (AidlServiceSession) -> Any?) =
            activity.invokeAidlServerApi(apiName, api)
    }

    init {
        val requestApi = RequestApi(activity, activity.appContext)
        val downloadFileApi = DownloadFileApi(activity, apiListener)
        val uploadFileApi = UploadFileApi(activity, apiListener)
        listOf(
            AuthorizeApi(activity), ApmReportApi(activity), ShareMenuApi(activity),
            PageScrollApi(activity), KeyboardApi(activity), TabBarApi(activity), NavigationBarApi(activity),
            PullDownRefreshApi(activity),
            BranoRiaApi(activity), PerformanceApi(activity, activity.appContext),
            CanvasModule(activity, apiListener), requestApi, downloadFileApi, uploadFileApi,
            TaskAbortApi(activity, requestApi, downloadFileApi, uploadFileApi),
            DialogApi(activity, activity.appContext), ButtonApi(activity, apiListener), AlertApi(activity),
            VideoModule(activity, apiListener), CameraModule(activity, apiListener),
            ImageModule(activity, apiListener), ChooseMediaModule(activity, apiListener),
            BackgroundAudioApi(activity), AppletNavigationApi(activity, apiListener),
            FavoriteApi(activity, activity.appContext), ManageAppletApi(activity, activity.appContext),
            WebSocketModule(activity), TcpSocketModule(activity)
        ).forEach { api ->
            api.apis().forEach { apis[it] = api }
            api.onCreate()
        }
    }

    /** A module's API, else the host's, unless the applet has a whitelist without that name. */
    private fun findApi(name: String?): IApi? = apis[name] ?: FinAppClient.extensionApiManager.let { host ->
        val whiteList = host.getLocalAppletApiWhiteList(activity.getAppId())
        host.getRegisteredApis()[name]?.takeIf { whiteList == null || name in whiteList }
    }

    /** Answers a synchronous call; only a [SyncApi] can. */
    fun handleSyncEvent(event: Event): String {
        val name = event.name
        val result = (findApi(name) as? SyncApi)?.invoke(name, event.param)
        return result ?: apiFailString(name)
    }

    /**
     * Runs an asynchronous call on the main thread (a route goes to the route queue, a native view's
     * task to the current page); the answer goes to [bridge].
     */
    fun handleEvent(event: Event, bridge: IBridge) {
        val name = event.name
        val callback = BridgeCallback(bridge, name, event.callbackId)
        lastCallback = callback
        val api = findApi(name)
        if (name != null && api == null && name in finAppletApiEventTypes) {
            activity.runOnUiThread { activity.finAppletContainer.onPageEvent(callback, name, event.params) }
            return
        }
        if (api == null && name == "invokeNativeViewTask") {
            activity.runOnUiThread { activity.finAppletContainer.currentPage?.invokeCallback(event.params, callback) }
            return
        }
        if (name == null || api == null) {
            FinAppTrace.e(TAG, "no api for $event")
            callback.onFail()
            return
        }
        activity.runOnUiThread { api.invoke(name, event.param, callback) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        val origin = resultCallbacks.remove(requestCode) ?: callback
        // The module of the call that asked hears the result; without one, every module does.
        val asking = (origin as? BridgeCallback)?.let { findApi(it.event) }
        (asking?.let { setOf(it) } ?: modules()).forEach { it.onActivityResult(requestCode, resultCode, data, origin) }
    }

    fun onNewIntent(intent: Intent?) = modules().forEach { it.onNewIntent(intent) }

    fun onResume() = modules().forEach { it.onResume() }

    fun onPause() = modules().forEach { it.onPause() }

    fun onDestroy() = modules().forEach { it.onDestroy() }

    private fun modules() = apis.values.toSet()

    /** Sends an API's answer to the JS callback [callbackId], its errMsg "event:ok|fail|cancel". */
    inner class BridgeCallback(
        private val bridge: IBridge,
        val event: String?,
        private val callbackId: String?,
        private val view: View? = null
    ) : ICallback {

        /** The page web view the call came from, where there is one; else the bridge that answers. */
        fun getBridge(): Any = view ?: bridge

        override fun onSuccess(data: JSONObject?) = answer(data, "ok")

        override fun onFail() = answer(null, "fail")

        override fun onFail(data: JSONObject?) = answer(data, "fail")

        override fun onCancel() = answer(null, "cancel")

        override fun onCancel(data: JSONObject?) = answer(data, "cancel")

        override fun startActivity(intent: Intent?) = activity.startActivity(intent)

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            resultCallbacks[requestCode] = this
            activity.startActivityForResult(intent, requestCode)
        }

        private fun answer(data: JSONObject?, status: String) {
            bridge.callback(callbackId, errMsg(data, event, status).toString())
        }
    }

    private companion object {
        const val TAG = "ApisManager"

        /**
         * [data] (or a new object) with an errMsg of "event:status" unless it has one; a failure's
         * bare message (as [fail] sends) follows "event:fail ".
         */
        fun errMsg(data: JSONObject?, event: String?, status: String): JSONObject {
            val result = data ?: JSONObject()
            if (!result.has("errMsg")) {
                result.put("errMsg", "$event:$status")
            } else if (status == "fail" && ":fail" !in result.getString("errMsg")) {
                result.put("errMsg", apiFail(event, result.getString("errMsg")).get("errMsg"))
            }
            return result
        }
    }
}
