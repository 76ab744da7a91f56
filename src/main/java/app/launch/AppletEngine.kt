package app.launch

import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import app.applet.event.AppletEventCallback
import app.event.AppletEvent
import app.jsengine.AppService
import app.performance2.AppletPerformanceTracker
import app.store.AppletDownloader
import applet.state.FinAppletStateManager
import applet.state.StateManager
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONObject

/**
 * The applet's controller (the launch states' `engine`): it owns the launch state machine, the
 * archive cache and the service layer, hears what the service and the pages report, and keeps
 * the one stream of applet events.
 */
class AppletEngine(private val activity: FinAppHomeActivity) : AppletController, AppletEventCallback {

    private val container: FinAppletContainer get() = activity.finAppletContainer

    override val loader: StateManager = FinAppletStateManager(activity)

    override val appletCache: AppletDownloader by lazy {
        AppletDownloader(activity.application, container.finAppConfig, container.finStoreConfig)
    }

    /**
     * Built on first use, so the launch states before the service starts run without it.
     */
    private val navigatorLazy = lazy { AppService(activity, this, ApisManager(activity)) }

    override val navigator: AppService by navigatorLazy

    private val launchEntry by lazy { AppletLaunchEntry(activity, this) }

    /**
     * Records the launch steps of this applet and logs what each cost.
     */
    private val eventRecorder = AppletPerformanceTracker()

    private val params = HashMap<String, String>()

    private val options = HashMap<String, Boolean>()

    /**
     * An info that already carries the applet (archive url or packages) is opened as it is; one
     * with a code id (QR code and decrypted starts) is updated from the cache or asked of the
     * store by code; a start by id fetches and downloads it.
     */
    override fun start(finAppInfo: FinAppInfo) {
        when {
            !finAppInfo.url.isNullOrEmpty() || !finAppInfo.packages.isNullOrEmpty() -> launchEntry.onOpen(finAppInfo)
            !finAppInfo.codeId.isNullOrEmpty() -> launchEntry.onStart(finAppInfo)
            else -> launchEntry.onLoad(finAppInfo)
        }
    }

    /**
     * Tells the service the applet has launched, with its launch options (path, query,
     * referrerInfo) when there are any.
     */
    override fun startApp(params: String?, reLaunch: Boolean) {
        notifyServiceSubscribeHandler("onServiceReadyDone", params ?: "{}", 0)
    }

    override fun onNetworkChanged(isConnected: Boolean, networkType: String) {
        val status = JSONObject().put("isConnected", isConnected).put("networkType", networkType)
        notifyServiceSubscribeHandler("onNetworkStatusChange", status.toString(), 0)
    }

    override fun onAppletEvent(name: String, immediate: Boolean, extras: Map<String, Any?>?) {
        @Suppress("UNCHECKED_CAST")
        onFinAppletEvent(name, immediate = immediate, extras = extras as Map<String, Any>?)
    }

    /**
     * Every applet event goes to the event recorder and moves the launch state machine on the
     * steps it marks.
     */
    override fun onFinAppletEvent(
        type: String,
        pagePath: String?,
        timestamp: Long,
        immediate: Boolean,
        extras: Map<String, Any>?
    ) {
        eventRecorder.recordEvent(AppletEvent(container.finAppInfo.appId, type, if (timestamp > 0) timestamp else System.currentTimeMillis()))
        loader.onStateEvent(type)
        // A launch's success enables the capsule's more button.
        if (type == "success") {
            setLoadingState(true, false)
        }
    }

    /**
     * ServiceStartState has read the app config and run the host's app.json handler; the
     * controller then waits for the service to be ready.
     */
    override fun onServiceStart() {
    }

    override fun onServiceReady() {
        loader.setForeground(false)
    }

    /**
     * The service's App.onLaunch has run; the launch page is already on its way.
     */
    override fun onLaunchCalled() {
    }

    /**
     * The service asks to apply a new version: the applet is launched again.
     */
    override fun onApplyUpdate() {
        start(container.finAppInfo)
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        container.pageManager?.notifyPageSubscribeHandler(event, params, viewIds)
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        container.pageManager?.notifyWebSubscribeHandler(event, params, viewIds)
    }

    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        navigator.subscribeHandlerInternal(event, params, viewId)
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        navigator.loadPackages(packages, valueCallback)
    }

    override fun onGetPackageFailed(path: String, pack: Package?, code: Int, message: String?) {
        loader.enterErrorState(Error(code, "", message.orEmpty()), false)
    }

    override fun onResume() {
        loader.currentFinAppletState.onContainerResume()
        container.pageManager.onResume()
    }

    override fun onPause() {
        loader.currentFinAppletState.onContainerPause()
        container.pageManager.onPause()
    }

    override fun onStart() {
        loader.currentFinAppletState.onContainerStart()
    }

    override fun onStop() {
        loader.currentFinAppletState.onContainerStop()
    }

    override fun onDestroy() {
        loader.currentFinAppletState.onContainerDestroy()
        container.pageManager.onDestroy()
    }

    /**
     * A new start of the running applet is a warm start.
     */
    override fun onNewIntent(intent: Intent) {
        activity.intent = intent
        loader.enterLoadState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {
        navigator.mApisManager.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun isRunning(finAppInfo: FinAppInfo): Boolean {
        return finAppInfo.appId == container.finAppInfo.appId && loader.isRunning()
    }

    override fun preloadApplet(finAppInfo: FinAppInfo) {
        launchEntry.onPrepare(finAppInfo)
    }

    override fun sendEvent(toCurrentWindow: Boolean, event: String, param: String) {
        notifyEvent(toCurrentWindow, event, param)
    }

    /**
     * To the current page when toCurrentWindow, else to the service.
     */
    override fun notifyEvent(toCurrentWindow: Boolean, event: String, params: String) {
        if (toCurrentWindow) {
            notifyPageSubscribeHandler(event, params, null)
        } else {
            notifyServiceSubscribeHandler(event, params, 0)
        }
    }

    /**
     * The script comes as pagePath and runs on the service of the applet appId.
     */
    override fun evaluateJs(appId: String, pagePath: String, viewId: Int, callback: ValueCallback<String>) {
        if (appId == container.finAppInfo.appId) {
            navigator.evaluateJs(pagePath, callback)
        }
    }

    /**
     * Runs only once the service layer has been built.
     */
    override fun runIfInitialized(run: (AppletController) -> Unit, failed: (() -> Unit)?) {
        if (navigatorLazy.isInitialized()) run(this) else failed?.invoke()
    }

    override fun clearAll() {
        params.clear()
        options.clear()
    }

    override fun setParams(key: String, value: String) {
        params[key] = value
    }

    override fun setOption(key: String, value: Boolean) {
        options[key] = value
    }

    override fun setLoading(isLoading: Boolean) {
        container.loadingPage.loadingLayout.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun setLoadingState(isSuccess: Boolean, fromPreload: Boolean) {
        container.capsuleView.setLoadingState(isSuccess, fromPreload)
    }

    override fun notifyResult(success: Boolean, message: String) {
        onFinAppletEvent(if (success) "success" else "failure", extras = mapOf("message" to message))
    }

    override fun hideView() {
        container.loadingPage.visibility = View.GONE
    }
}
