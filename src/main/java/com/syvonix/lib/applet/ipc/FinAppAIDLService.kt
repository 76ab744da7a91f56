package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import app.bridge.AppletServiceImpl
import app.bridge.CaptureCallbackHolder
import app.bridge.FinAppProcess
import app.bridge.PerformanceCallback
import app.bridge.ServiceCallback
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * The main-process service that applet processes bind to with the action
 * "<applicationId>.action.APP_AIDL_SERVER". Its binder is an [AppletServiceImpl]. It also holds the
 * [ServiceCallback] each applet activity registers, and FinAppAIDLRouter calls the applets through
 * it: a call for one applet goes to the callback whose appId matches the process's appId.
 */
class FinAppAIDLService : Service() {

    private val callbacks = RemoteCallbackList<ServiceCallback>()

    private val session by lazy {
        AppletServiceImpl(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return session
    }

    override fun onDestroy() {
        super.onDestroy()
        callbacks.kill()
    }

    fun registerCallback(callback: ServiceCallback) {
        callbacks.register(callback)
    }

    fun unregisterCallback(callback: ServiceCallback) {
        callbacks.unregister(callback)
    }

    /**
     * A copy of the registered callbacks, so that calls into applets run outside the broadcast
     * (an applet may call back into this process while it answers).
     */
    private fun registeredCallbacks(): List<ServiceCallback> {
        synchronized(callbacks) {
            val count = callbacks.beginBroadcast()
            try {
                return (0 until count).map { callbacks.getBroadcastItem(it) }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Runs [action] on every registered callback. A callback whose process has died is skipped.
     */
    private fun forEachCallback(action: (ServiceCallback) -> Unit) {
        registeredCallbacks().forEach {
            try {
                action(it)
            } catch (e: RemoteException) {
                FinAppTrace.e(TAG, "forEachCallback: ${e.localizedMessage}")
            }
        }
    }

    /**
     * The callback registered by the applet activity that runs finAppProcess's appId.
     */
    private fun findCallback(finAppProcess: FinAppProcess): ServiceCallback? {
        val callback = registeredCallbacks().firstOrNull {
            try {
                it.appId == finAppProcess.appId
            } catch (e: RemoteException) {
                false
            }
        }
        FinAppTrace.d(TAG, "findCallback ${finAppProcess.appId}: ${callback != null}")
        return callback
    }

    /**
     * Runs [action] on the applet's callback. A failed call into a process that has died is
     * logged and dropped.
     */
    private fun <T> callApplet(finAppProcess: FinAppProcess, action: (ServiceCallback) -> T): T? {
        val callback = findCallback(finAppProcess) ?: return null
        return try {
            action(callback)
        } catch (e: RemoteException) {
            FinAppTrace.e(TAG, "call ${finAppProcess.appId}: ${e.localizedMessage}")
            null
        }
    }

    /**
     * Asks every applet to report its process again, e.g. after the main process restarted.
     */
    fun syncFinAppProcesses() {
        forEachCallback { it.syncApp() }
    }

    /**
     * The applet's FinAppInfo as JSON, or null when its activity is not registered.
     */
    fun getAppletState(finAppProcess: FinAppProcess): String? {
        return callApplet(finAppProcess) { it.finAppInfo }
    }

    /**
     * Tells every applet that finAppProcess has started, so an older copy of the same applet can
     * close itself.
     */
    fun killDuplicateApplet(finAppProcess: FinAppProcess) {
        forEachCallback { it.killDuplicateApplet(finAppProcess) }
    }

    fun onNavigateBackApp(finAppProcess: FinAppProcess, backAppId: String, backSchema: String?) {
        callApplet(finAppProcess) { it.navigateBack(finAppProcess, backAppId, backSchema ?: "") }
    }

    fun getCurrentWebViewURL(finAppProcess: FinAppProcess, callback: PerformanceCallback) {
        callApplet(finAppProcess) { it.queryProcess(finAppProcess, callback) }
    }

    /**
     * True while the applet is still loading; the applet then also moves its task to the front.
     */
    fun isAppletLoading(finAppProcess: FinAppProcess): Boolean {
        return callApplet(finAppProcess) {
            it.ifLoadingStatusMoveTaskToFront(finAppProcess.appId)
        } ?: false
    }

    fun closeApplet(finAppProcess: FinAppProcess) {
        callApplet(finAppProcess) { it.closeApplet(finAppProcess) }
    }

    fun callInAppletProcess(
        finAppProcess: FinAppProcess,
        name: String,
        param: String?,
        callback: PerformanceCallback?
    ) {
        callApplet(finAppProcess) { it.invokeNamedApi(finAppProcess, name, param, callback) }
    }

    fun getPerformanceList(finAppProcess: FinAppProcess, callback: PerformanceCallback) {
        callApplet(finAppProcess) { it.getPerformanceList(callback) }
    }

    fun tracePerformanceEvent(finAppProcess: FinAppProcess, event: String, params: String) {
        callApplet(finAppProcess) { it.tracePerformance(event, params) }
    }

    fun serviceSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        subscribeHandler: String?,
        params: String?,
        webViewId: Int,
        callback: PerformanceCallback
    ) {
        callApplet(finAppProcess) {
            it.subscribeCallbackHandler(finAppProcess, subscribeHandler, params, webViewId, callback)
        }
    }

    fun webSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        subscribeHandler: String?,
        params: String?,
        webViewId: Int,
        callback: PerformanceCallback
    ) {
        callApplet(finAppProcess) {
            it.webSubscribe(finAppProcess, subscribeHandler, params, webViewId, callback)
        }
    }

    /**
     * Brings the applet's task to the front.
     */
    fun notifyAppletActive(finAppProcess: FinAppProcess) {
        callApplet(finAppProcess) { it.moveTaskToFront() }
    }

    fun capturePicture(
        finAppProcess: FinAppProcess,
        isFullScreen: Boolean,
        bitmapCallback: CaptureCallbackHolder.BitmapCallback2
    ) {
        callApplet(finAppProcess) {
            it.capturePicture(finAppProcess, isFullScreen, CaptureCallbackHolder(bitmapCallback))
        }
    }

    private companion object {
        const val TAG = "FinAppAIDLService"
    }
}
