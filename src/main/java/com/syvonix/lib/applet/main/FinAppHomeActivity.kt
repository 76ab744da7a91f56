package com.syvonix.lib.applet.main

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.bridge.FinAppProcess
import app.devtools.RemoteDebugManager
import app.page.AppletPageView
import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * The activity that hosts an applet. FinAppAIDLRouter starts one of the nested subclasses:
 * `AppHome<n>` runs in the applet process ":FinApp<n>", `MainHome<n>` in the main process
 * (single-process mode). FinAppProcessPool builds their names from the last digit.
 *
 * Its creation is the applet's cold start; a new launch intent (the controller's warm start) and
 * the rest of its lifecycle go to the applet's controller.
 */
open class FinAppHomeActivity : FinAppBaseActivity() {

    /**
     * The applet this activity runs. A field for the Java callers (AppletPageView), made with the
     * activity; it reads the launch intent only when first asked for the applet's data.
     */
    @JvmField
    val finAppletContainer: FinAppletContainer = FinAppletContainer(this)

    fun getFinAppletContainer(): FinAppletContainer = finAppletContainer

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    val currentPage: AppletPageView?
        get() = finAppletContainer.currentPage

    override fun getAppContext(): FinAppContext = finAppletContainer.appContext

    override fun getAppId(): String = finAppletContainer.finAppInfo.appId.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finAppletContainer.loader.enterInitState()
        // A remoteDebug launch carries its channel and debug servers in debugInfo.
        if (mFinAppInfo.appType == "remoteDebug") {
            val info = JSONObject(mFinAppInfo.debugInfo ?: "{}")
            val urls = info.optJSONArray("serverUrls")?.let { a -> List(a.length()) { a.getString(it) } }
            RemoteDebugManager.connect(this, info.optString("channelId").ifEmpty { null }, urls)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        finAppletContainer.appletController.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        finAppletContainer.appletController.onStart()
    }

    override fun onResume() {
        super.onResume()
        finAppletContainer.appletController.onResume()
    }

    override fun onPause() {
        super.onPause()
        finAppletContainer.appletController.onPause()
    }

    override fun onStop() {
        super.onStop()
        finAppletContainer.appletController.onStop()
    }

    override fun onDestroy() {
        if (mFinAppInfo.appType == "remoteDebug") RemoteDebugManager.disconnect()
        finAppletContainer.appletController.onDestroy()
        super.onDestroy()
    }

    /** A screen's result goes to the API call that opened it, and to the current page. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = data ?: Intent()
        val controller = finAppletContainer.appletController
        controller.navigator.mApisManager.lastCallback?.let {
            controller.onActivityResult(requestCode, resultCode, result, it)
        }
        currentPage?.dispatchActivityResult(requestCode, resultCode, result)
    }

    /** A picture of the current page, for the host's captureAppletPicture. */
    override fun capturePicture(useMiniCodeImage: Boolean): Bitmap? = currentPage?.captureSnapshot(useMiniCodeImage)

    /** Back goes through the current page; only from the first page does the applet close. */
    override fun onBackPressed() {
        if (!finAppletContainer.pageManager.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun closeApplet() {
        runOnUiThread { finAppletContainer.closeApplet() }
    }

    /**
     * A call from the main process runs only when it is meant for this activity.
     */
    override fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        if (finAppProcess.processId == Process.myPid() && finAppProcess.activityName == javaClass.name) {
            action()
        }
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        finAppletContainer.appletController.notifyServiceSubscribeHandler(event, params, viewId)
    }

    /**
     * Hands an event to the service for the page web view viewId; callback, if any, hears the
     * script's result.
     */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        finAppletContainer.appletController.navigator.subscribeHandlerWithCallback(event, params, viewId, callback)
    }

    /**
     * Tells callback, as JSON, the "url" and "userAgent" of the current page's HTML web view.
     */
    override fun getCurrentWebViewURLCompat(callback: OnValueCallback<String>?) {
        runOnUiThread {
            val page = currentPage
            callback?.onValue(JSONObject().put("url", page?.htmlWebViewUrl)
                .put("userAgent", page?.htmlWebViewUserAgent).toString())
        }
    }

    override fun webSubscribeCallbackHandlerCompat(
        page: String?,
        data: String?,
        webViewId: Int,
        callback: OnValueCallback<String>?
    ) {
        currentPage?.evaluateSubscribeCallback(page, data, webViewId) { callback?.onValue(it) }
    }

    override fun serviceSubscribeCallbackHandlerCompat(
        eventName: String?,
        data: String?,
        id: Int,
        callback: OnValueCallback<String>?
    ) {
        subscribeHandler(eventName, data, id) { callback?.onValue(it) }
    }

    private var waitingDialog: AlertDialog? = null

    /**
     * A waiting message the user cannot dismiss, until dismissStickyWaitingDialog.
     */
    fun showStickyWaitingDialog(@StringRes message: Int) {
        dismissStickyWaitingDialog()
        waitingDialog = AlertDialog.Builder(this).setMessage(message).setCancelable(false).show()
    }

    fun dismissStickyWaitingDialog() {
        waitingDialog?.dismiss()
        waitingDialog = null
    }

    /**
     * In float mode the window takes the place and size of uiConfig.floatWindowConfig; root fills
     * it.
     */
    fun configFloatWindow(root: RelativeLayout) {
        val config = finAppletContainer.finAppConfig.uiConfig?.floatWindowConfig
        if (config == null || !config.isFloatMode) {
            return
        }
        window.attributes = window.attributes.also {
            it.gravity = Gravity.TOP or Gravity.START
            it.x = config.x
            it.y = config.y
            it.width = config.width
            it.height = config.height
        }
        root.requestLayout()
    }

    class AppHome0 : FinAppHomeActivity()

    class AppHome1 : FinAppHomeActivity()

    class AppHome2 : FinAppHomeActivity()

    class AppHome3 : FinAppHomeActivity()

    class AppHome4 : FinAppHomeActivity()

    class MainHome0 : FinAppHomeActivity()

    class MainHome1 : FinAppHomeActivity()

    class MainHome2 : FinAppHomeActivity()

    class MainHome3 : FinAppHomeActivity()

    class MainHome4 : FinAppHomeActivity()
}
