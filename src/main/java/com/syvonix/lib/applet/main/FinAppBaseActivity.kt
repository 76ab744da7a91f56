/*
 * Binds this activity to a service in its own package (action
 * "<packageName>.action.APP_AIDL_SERVER") and carries AIDL calls both ways. Outgoing calls go
 * through invokeAidlServerApi, which runs them at once while connected, or else queues them and
 * rebinds; onServiceConnected replays the queue. Incoming calls arrive on AppProcessCallbackStub
 * and are forwarded to the activity's open hooks. The stub methods that take a FinAppProcess are
 * first passed to checkFinAppProcess, and several then hop to the UI thread. Transition animations
 * fetched from the service in onCreate are used when the task moves to the front or back.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import androidx.core.app.ActivityOptionsCompat
import app.bridge.AidlServerApi
import app.bridge.AidlServiceSession
import app.bridge.ServiceCallback as AppProcessCallback
import app.bridge.CaptureCallbackHolder
import app.bridge.FinAppProcess
import app.bridge.PerformanceCallback
import app.util.KeyboardUtils
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.Gson

/**
 * 小程序基类Activity，负责与小程序主进程通信
 */
open class FinAppBaseActivity : BaseActivity(), FinAppContextProvider {

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; it decides whether
     * invokeAidlServerApi runs a call now or queues it.
     */
    private var isServiceConnected: Boolean = false
    /**
     * Only read once isServiceConnected is true; onDestroy checks isInitialized because the
     * service may never have connected.
     */
    private lateinit var appAidlServer: AidlServiceSession

    /**
     * Pending calls, filled by addApiToQueue and drained then cleared in onServiceConnected;
     * duplicates are kept and each one runs on replay.
     */
    private var toBeInvokedAidlServerApis: ArrayList<AidlServerApi> = arrayListOf()
    /**
     * Registered with the server on every connection and unregistered in onDestroy; it holds a
     * reference to this activity.
     */
    private val callback: AppProcessCallback = AppProcessCallbackStub(this)

    /**
     * 页面切换动画
     */
    private val activityTransitionAnim = mutableMapOf(
        MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
        MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
        MAP_KEY_TO_BACK_ENTER_ANIM to 0,
        MAP_KEY_TO_BACK_EXIT_ANIM to 0
    )

    /**
     * Binder stub the service process calls into; remote calls land on binder threads, which is
     * why the UI-touching methods go through runOnUiThread.
     */
    private class AppProcessCallbackStub(private val activity: FinAppBaseActivity) :
        AppProcessCallback.Stub() {

        override fun getAppId(): String = activity.getAppId()

        override fun syncApp() = activity.syncApp()

        // Runs directly on the binder thread, with no runOnUiThread hop.
        override fun moveTaskToFront() {
            activity.moveTaskToFront()
        }

        // Goes through checkProcessThen; with the base checkFinAppProcess, which does nothing,
        // closeApplet is never reached unless a subclass overrides it.
        override fun closeApplet(finAppProcess: FinAppProcess) {
            checkProcessThen(finAppProcess) {
                activity.closeApplet()
            }
        }

        override fun killDuplicateApplet(finAppProcess: FinAppProcess) {
            activity.killDuplicateApplet(finAppProcess)
        }

        override fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
            return activity.ifLoadingStatusMoveTaskToFront(appId)
        }

        // Reads activity.appContext, so the base getAppContext, which throws NotImplementedError,
        // must be overridden for this and the other appContext calls to work.
        override fun getPerformanceList(callback: PerformanceCallback) {
            val performanceManager = activity.appContext.performanceManager
            callback.onSuccess(gSon.toJson(performanceManager.getPerformanceList()))
        }

        // params is parsed as JSON into a Performance first; "start" and "end" open and close a
        // traced event, and any other event string goes to addPerformance.
        override fun tracePerformance(event: String, params: String) {
            val performance = gSon.fromJson(params, Performance::class.java)
            when (event) {
                "start" -> {
                    val performanceManager = activity.appContext.performanceManager
                    performanceManager.traceEventStart(performance)
                }
                "end" -> {
                    val performanceManager = activity.appContext.performanceManager
                    performanceManager.traceEventEnd(performance)
                }
                else -> {
                    val performanceManager = activity.appContext.performanceManager
                    performanceManager.addPerformance(performance)
                }
            }
        }

        // Replies with whatever getCurrentWebViewURLCompat delivers; the base version never
        // invokes its callback, so the remote callback stays unanswered unless overridden.
        override fun queryProcess(finAppProcess: FinAppProcess, callback: PerformanceCallback) {
            checkProcessThen(finAppProcess) {
                activity.runOnUiThread {
                    activity.getCurrentWebViewURLCompat(object : OnValueCallback<String> {
                        override fun onValue(value: String?) {
                            callback.onSuccess(value)
                        }
                    })
                }
            }
        }

        // Relays a page subscription to webSubscribeCallbackHandlerCompat on the UI thread and
        // sends the value it produces back to the caller.
        override fun webSubscribe(
            finAppProcess: FinAppProcess,
            page: String?,
            data: String?,
            webViewId: Int,
            callback: PerformanceCallback
        ) {
            checkProcessThen(finAppProcess) {
                activity.runOnUiThread {
                    activity.webSubscribeCallbackHandlerCompat(
                        page,
                        data,
                        webViewId,
                        object : OnValueCallback<String> {
                            override fun onValue(value: String?) {
                                callback.onSuccess(value)
                            }
                        }
                    )
                }
            }
        }

        // Same relay as webSubscribe, but routed to serviceSubscribeCallbackHandlerCompat with an
        // event name and id.
        override fun subscribeCallbackHandler(
            finAppProcess: FinAppProcess,
            name: String?,
            data: String?,
            id: Int,
            callback: PerformanceCallback
        ) {
            checkProcessThen(finAppProcess) {
                activity.runOnUiThread {
                    activity.serviceSubscribeCallbackHandlerCompat(
                        name,
                        data,
                        id,
                        object : OnValueCallback<String> {
                            override fun onValue(value: String?) {
                                callback.onSuccess(value)
                            }
                        }
                    )
                }
            }
        }

        // Runs the named API on the app context on the UI thread; the possibly null remote
        // callback is wrapped so results flow back through ApiResultForwarder.
        override fun invokeNamedApi(
            finAppProcess: FinAppProcess,
            name: String,
            callbackId: String?,
            callback: PerformanceCallback?
        ) {
            checkProcessThen(finAppProcess) {
                activity.runOnUiThread {
                    activity.appContext.invokeApi(name, callbackId, ApiResultForwarder(callback))
                }
            }
        }

        // Every process-bound call funnels through here, so a subclass decides in one place
        // whether the action runs.
        private fun checkProcessThen(finAppProcess: FinAppProcess, action: () -> Unit) {
            activity.checkFinAppProcess(finAppProcess, action)
        }

        // Adapts a FinCallback to the remote PerformanceCallback; exceptions thrown while calling
        // back across the binder are printed and swallowed, and progress reports are dropped.
        private class ApiResultForwarder(
            private val callback: PerformanceCallback?
        ) : FinCallback<String> {

            override fun onSuccess(result: String?) {
                try {
                    callback?.onSuccess(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(errCode: Int, err: String?) {
                try {
                    callback?.onError(errCode, err)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onProgress(p0: Int, p1: String?) {
            }
        }

        // With the default onNavigateBackApp this only brings this task to the front.
        override fun navigateBack(finAppProcess: FinAppProcess, appId: String, result: String) {
            checkProcessThen(finAppProcess) {
                activity.onNavigateBackApp(appId, result)
            }
        }

        // Captures on the UI thread; the base capturePicture returns null, so the holder receives
        // null unless overridden.
        override fun capturePicture(
            finAppProcess: FinAppProcess,
            useMiniCodeImage: Boolean,
            callback: CaptureCallbackHolder
        ) {
            checkProcessThen(finAppProcess) {
                activity.runOnUiThread {
                    callback.onCaptured(activity.capturePicture(useMiniCodeImage))
                }
            }
        }

        // Serialises with a new Gson instance rather than the shared gSon.
        override fun getFinAppInfo(): String = Gson().toJson(activity.appContext.finAppInfo)

        // Reports this activity's process id to the caller.
        override fun getProcessId(): Int {
            return Process.myPid()
        }
    }

    private val serviceConnection = object : ServiceConnection {

        // Order matters: isServiceConnected must be true before the queue is replayed, because
        // each replayed call re-enters invokeAidlServerApi, and a false flag would append to the
        // list being iterated.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            appAidlServer = AidlServiceSession.Stub.asInterface(service)
            try {
                // On binder death the recipient unlinks itself, lets the subclass react through
                // checkBindAppletWithMainProcess, then binds again.
                service?.linkToDeath(object : IBinder.DeathRecipient {
                    override fun binderDied() {
                        service.unlinkToDeath(this, 0)
                        FinAppTrace.d(TAG, "binderDied, Binder remote service once again")
                        checkBindAppletWithMainProcess()
                        bindService()
                    }
                }, 0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            isServiceConnected = true
            syncApp()
            try {
                appAidlServer.registerCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.d(
                TAG,
                "onServiceConnected toBeInvokedAidlServerApi : ${toBeInvokedAidlServerApis.toString()}"
            )
            // Queued registerListener and unregisterListener entries are skipped; every other
            // entry runs synchronously through invokeAidlServerApi.
            toBeInvokedAidlServerApis.forEach {
                when (it.name) {
                    "unregisterListener", "registerListener" -> //do nothing
                        Unit
                    else -> invokeAidlServerApi(it.name, it.api)
                }
            }
            // Safe to clear here because every replayed call has already run; nothing is requeued
            // while connected.
            toBeInvokedAidlServerApis.clear()
        }

        // Only the flag changes; appAidlServer keeps its old proxy, but new calls are queued until
        // the next connection.
        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    /**
     * setPackage limits the implicit intent to this app, and BIND_AUTO_CREATE starts the service
     * if needed; the method is called repeatedly with the same connection (onCreate, each queued
     * call, binder death).
     */
    private fun bindService() {
        Log.d(TAG, "bindService")
        bindService(
            Intent().setPackage(packageName)
                .setAction("$packageName.action.APP_AIDL_SERVER"),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding is asynchronous and the flag starts false, so the animation request below is
        // queued and runs only after onServiceConnected.
        bindService()
        //获取页面切换动画
        invokeAidlServerApi("getActivityTransitionAnim") {
            // Each cast throws if a key is missing or not an Int; invokeApi catches it, so entries
            // already copied stay and the rest remain 0.
            val transitionAnim = it.transitionAnims
            activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] =
                transitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] =
                transitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] =
                transitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] =
                transitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] as Int
        }
    }

    /**
     * Example: called with "openRoom" while disconnected, the lambda is queued and a bind is
     * requested; on connection it runs and closeApplet follows, even if the lambda threw.
     */
    fun invokeAidlServerApi(
        apiName: String, api: (aidlServer: AidlServiceSession) -> Any?
    ) {
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")

        // Only "openRoom" closes the applet, and it happens after the API call, whether or not
        // that call succeeded.
        fun finishActivityIfNeed() {
            when (apiName) {
                "openRoom" -> closeApplet()
                else -> {
                }
            }
        }

        // Each queued call also requests a bind, so a dropped connection is re-established by the
        // next call.
        fun addApiToQueue() {
            toBeInvokedAidlServerApis.add(AidlServerApi(apiName, api))
            bindService()
        }

        // Exceptions from the lambda are logged and swallowed, and its return value is ignored.
        fun invokeApi() {
            Log.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                api.invoke(appAidlServer)
            } catch (t: Exception) {
                Log.e(TAG, "invokeAidlServerApi:$apiName", t)
            }
            finishActivityIfNeed()
        }

        if (isServiceConnected) {
            invokeApi()
        } else {
            addApiToQueue()
        }
    }

    /**
     * Hook called on every connection before the callback is registered.
     */
    open fun syncApp() {
        //do nothing
    }

    open fun killDuplicateApplet(finAppProcess: FinAppProcess) {
        //do nothing
    }

    /**
     * The base version always reports false.
     */
    open fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        //do nothing
        return false
    }

    /**
     * Hook run on binder death just before rebinding.
     */
    open fun checkBindAppletWithMainProcess() {
        //do nothing
    }

    /**
     * The base version never runs action, so every guarded stub method is a no-op until a subclass
     * invokes it.
     */
    open fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        //do nothing
    }

    /**
     * Uses the front animations fetched from the service, falling back to 0 when they are missing;
     * the cast yields null, skipping the call, if no ActivityManager is returned.
     */
    fun moveTaskToFront() {

        FinAppTrace.d(TAG, "onMoveTaskToFront")
        (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.moveTaskToFront(
            taskId,
            ActivityManager.MOVE_TASK_NO_USER_ACTION,
            ActivityOptionsCompat.makeCustomAnimation(
                this,
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM]
                    ?: 0,
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM]
                    ?: 0
            ).toBundle()
        )
    }

    open fun closeApplet() {
        // do nothing
    }

    /**
     * Hides the soft keyboard first, then applies the back animations after moving, and returns
     * the platform's result unchanged.
     */
    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        KeyboardUtils.hideKeyboard(this)
        val moveTaskToBack = super.moveTaskToBack(nonRoot)
        overridePendingTransition(activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM]
            ?: 0,
            activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM]
                ?: 0)
        return moveTaskToBack
    }

    /**
     * The default reaction to a returning applet is to bring this task forward; appId and result
     * are unused here.
     */
    open fun onNavigateBackApp(appId: String, result: String?) {
        moveTaskToFront()
    }

    open fun capturePicture(): Bitmap? {
        return null
    }

    open fun capturePicture(useMiniCodeImage: Boolean): Bitmap? {
        return null
    }

    /**
     * Always throws, so subclasses must override it before any appContext use.
     */
    override fun getAppContext(): FinAppContext {
        throw NotImplementedError()
    }

    /**
     * The listener is unregistered only if the binder was received and is still alive. The
     * binding made in onCreate is always released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                appAidlServer.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // unbindService throws IllegalArgumentException for a connection that is not registered;
        // that case is printed and ignored.
        try {
            unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * A null intent leaves the current one in place; otherwise setIntent makes getIntent return
     * the newest one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        setIntent(intent)
    }

    open fun getAppId(): String = ""

    /**
     * Wraps a platform ValueCallback as an OnValueCallback; a null callback means the value is
     * dropped.
     */
    fun getCurrentWebViewURL(callback: ValueCallback<String>?) {
        getCurrentWebViewURLCompat(object : OnValueCallback<String> {
            override fun onValue(value: String?) {
                callback?.onReceiveValue(value)
            }
        })
    }

    open fun getCurrentWebViewURLCompat(callback: OnValueCallback<String>?) {

    }

    /**
     * Same adapter as getCurrentWebViewURL, routed to the web subscription handler.
     */
    fun webSubscribeCallbackHandler(
        page: String?,
        data: String?,
        webViewId: Int,
        callback: ValueCallback<String>?
    ) {
        webSubscribeCallbackHandlerCompat(
            page,
            data,
            webViewId,
            object : OnValueCallback<String> {
                override fun onValue(value: String?) {
                    callback?.onReceiveValue(value)
                }
            }
        )
    }

    open fun webSubscribeCallbackHandlerCompat(
        page: String?,
        data: String?,
        webViewId: Int,
        callback: OnValueCallback<String>?
    ) {

    }

    /**
     * Same adapter pattern, routed to the service subscription handler.
     */
    fun serviceSubscribeCallbackHandler(
        eventName: String?,
        data: String?,
        id: Int,
        callback: ValueCallback<String>?
    ) {
        serviceSubscribeCallbackHandlerCompat(
            eventName,
            data,
            id,
            object : OnValueCallback<String> {
                override fun onValue(value: String?) {
                    callback?.onReceiveValue(value)
                }
            }
        )
    }

    open fun serviceSubscribeCallbackHandlerCompat(
        eventName: String?,
        data: String?,
        id: Int,
        callback: OnValueCallback<String>?
    ) {
    }

    /**
     * On API 26 the platform rejects orientation requests from translucent or floating windows, so
     * the request is skipped there; any other failure from super is printed and ignored.
     */
    override fun setRequestedOrientation(orientation: Int) {
        when {
            Build.VERSION.SDK_INT == 26 && isTranslucentOrFloating() -> {
                FinAppTrace.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
            }
            else -> {
                try {
                    super.setRequestedOrientation(orientation)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the internal Window styleable and calls the hidden static
     * ActivityInfo.isTranslucentOrFloating by reflection; any failure yields false, and the
     * TypedArray is recycled in every case.
     */
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            val styleableRes = Class.forName("com.android.internal.R\$styleable")
                .getField("Window").get(null) as IntArray
            val ta = obtainStyledAttributes(styleableRes)
            try {
                val m = ActivityInfo::class.java.getMethod(
                    "isTranslucentOrFloating",
                    TypedArray::class.java
                )
                m.isAccessible = true
                isTranslucentOrFloating = m.invoke(null, ta) as Boolean
                m.isAccessible = false
            } finally {
                ta.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isTranslucentOrFloating
    }

    /**
     * 解除方向限制
     */
    private fun fixOrientation(): Boolean {
        // Overwrites screenOrientation on the activity's cached ActivityInfo by reflection;
        // returns true on success and false if any step throws.
        try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    companion object {

        /**
         * Intent extra keys for passing applet data to this activity.
         */
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
        const val EXTRA_FIN_APP_EXTENSION_API_WHITE_LIST = "finAppExtensionWhiteList"
        const val EXTRA_FIN_FROM_REQUESTED_ORIENTATION = "requestedOrientation"
        const val EXTRA_IS_SINGLE_TASK = "isSingleTask"
        const val EXTRA_IS_SINGLE_PROCESS = "isSingleProcess"
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_ERROR = "error"
        private const val TAG = "FinAppBaseActivity"
        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER =
            "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"

        /**
         * Shared keys for the server's transitionAnims map and the local activityTransitionAnim
         * map; they must match on both sides.
         */
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"
        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"
        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"
        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"
    }
}
