/*
 * Serves the host's side of the AIDL session: applet processes call these binder methods to report
 * lifecycle changes, ask the host for data and UI actions, record analytics events and start
 * further applets. Lifecycle calls update FinAppProcessPool and then forward to FinAppClient's
 * lifecycle callback. onResume and onAppletPause keep resumedAppIds in step, so the foreground
 * service is started while an applet is resumed and a stop is scheduled once none is. Host
 * callbacks are adapted to PerformanceCallback by wrapCallback and similar inline objects. For
 * sharing, phone number, contact, feedback, app launch and avatar requests,
 * FinAppClient.appletOpenTypeHandler takes precedence over appletHandler when it is set.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.Navigator
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.service.ForegroundService
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.Gson
import org.json.JSONObject
import app.performance3.ProcessPerformanceManager
import app.display.UiThreadUtils
import java.util.concurrent.Executors

/**
 * Each method runs on whatever thread delivers the call. For calls that come in through the binder
 * that is a binder thread, which is why shared state is locked and some work is moved off the main
 * looper.
 */
class AppletServiceImpl(val service: FinAppAIDLService) : AidlServiceSession.Stub() {

    /**
     * Holds the ids of applets that have resumed and not yet paused. Binder threads and the
     * main-thread stop runnable both touch it, so every access synchronizes on the set itself.
     * Only onAppletPause removes ids from it.
     */
    private val resumedAppIds = mutableSetOf<String>()

    private val gSon by lazy {
        Gson()
    }

    /**
     * Posts the delayed foreground-service stop on the main looper. Because the field is lazy,
     * there is a single handler instance and a single queue for that runnable.
     */
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Being lazy, this is one Runnable instance, so removeCallbacks in startForegroundService can
     * match and cancel the one that scheduleStopForegroundService posted. It checks the set again
     * under the lock when it runs. For example, suppose A pauses at 0 s and the stop is posted for
     * 5 s. If B resumes at 2 s, the set is non-empty, so the service keeps running even if the
     * post was not cancelled.
     */
    private val stopForegroundServiceRunnable by lazy {
        Runnable {
            synchronized(resumedAppIds) {
                if (resumedAppIds.isEmpty()) {
                    FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
                        if (it.runWithForegroundService) {
                            ForegroundService.stop(service.applicationContext)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapts a nullable PerformanceCallback to the host's IAppletCallback. A null callback turns
     * every event into a no-op. Failure carries no detail, so it is reported as onError(-1, null).
     * A JSON result is passed on as its string form, and a null result as null. Exceptions thrown
     * by the callback are printed, not rethrown, except in onCancel.
     */
    private fun wrapCallback(callback: PerformanceCallback?): IAppletHandler.IAppletCallback {
        return object : IAppletHandler.IAppletCallback {
            override fun onCancel() {
                callback?.onCancel()
            }

            override fun onFailure() {
                try {
                    callback?.onError(-1, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onSuccess(result: JSONObject?) {
                try {
                    callback?.onSuccess(result?.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Does nothing unless the foreground-service config exists and runWithForegroundService is
     * true. Any pending delayed stop is removed before start, so a quick pause-then-resume does
     * not stop the service that was just requested.
     */
    private fun startForegroundService() {
        FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
            if (it.runWithForegroundService) {
                handler.removeCallbacks(stopForegroundServiceRunnable)
                ForegroundService.start(service.applicationContext)
            }
        }
    }

    /**
     * Schedules a stop only when no applet is resumed, and only when the foreground-service config
     * enables it. The 5000 ms delay leaves room for another applet to resume and cancel the stop.
     */
    private fun scheduleStopForegroundService() {
        if (synchronized(resumedAppIds) { resumedAppIds.isEmpty() }) {
            FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
                if (it.runWithForegroundService) {
                    handler.postDelayed(stopForegroundServiceRunnable, 5000L)
                }
            }
        }
    }

    /**
     * FinAppAIDLRouter.killDuplicateApplet runs before the new process is added to the pool. The
     * lifecycle onCreate and the foreground-service start come only after the pool knows the
     * process. Creating a process starts the service without adding to resumedAppIds, so only a
     * later pause schedules a stop.
     */
    override fun onProcessCreate(finAppProcess: FinAppProcess) {
        FinAppAIDLRouter.killDuplicateApplet(finAppProcess)
        FinAppProcessPool.addFinAppProcess(finAppProcess)
        // A single-process applet's activity runs in this process: the pool finishes it by hand.
        if (finAppProcess.isSingleProcess) AppContextHolder.getActivity(finAppProcess.appId)
            ?.let { FinAppProcessPool.putMainActivity(finAppProcess.appId, it) }
        FinAppClient.appletLifecycleCallback.onCreate(finAppProcess.appId)
        startForegroundService()
    }

    override fun updateProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.updateFinAppProcess(finAppProcess)
    }

    /**
     * Removes the process from the pool but leaves resumedAppIds alone. Its id is dropped from the
     * set at the next onAppletPause, because that method prunes ids that have no pool entry.
     */
    override fun onProcessDestroy(finAppProcess: FinAppProcess) {
        FinAppProcessPool.removeFinAppProcess(finAppProcess)
        FinAppClient.appletLifecycleCallback.onDestroy(finAppProcess.appId)
    }

    override fun addProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.addFinAppProcess(finAppProcess)
    }

    override fun onSessionInvalid(appId: String) {
        FinAppClient.appletSessionCallback?.onAppletSessionInvalid(appId)
    }

    override fun onAppletStart(appId: String) {
        FinAppClient.appletLifecycleCallback.onStart(appId)
    }

    override fun onAppletStop(appId: String) {
        FinAppClient.appletLifecycleCallback.onStop(appId)
    }

    /**
     * The pruning matters because no other method here removes ids. Without it, the id of a
     * destroyed applet would keep the set non-empty, and scheduleStopForegroundService would never
     * post the stop. The lifecycle callback runs outside the lock.
     */
    override fun onAppletPause(appId: String) {
        synchronized(resumedAppIds) {
            resumedAppIds.remove(appId)
            // Drop applets whose process is no longer registered
            resumedAppIds.removeAll { FinAppProcessPool.getFinAppProcess(it) == null }
        }
        FinAppClient.appletLifecycleCallback.onPause(appId)
        scheduleStopForegroundService()
    }

    override fun onAppletLoadFail(appId: String, errType: Int, errMsg: String) {
        FinAppClient.finAppManager?.onAppletLoadFail(appId, errType, errMsg)
        FinAppClient.appletLifecycleCallback.onFailure(appId, errMsg)
    }

    /**
     * Adding the id before startForegroundService means a stop runnable that is already due finds
     * the set non-empty. Records this applet as the pool's current one.
     */
    override fun onResume(appId: String) {
        synchronized(resumedAppIds) { resumedAppIds.add(appId) }
        FinAppProcessPool.setCurrentAppId(appId)
        FinAppClient.appletLifecycleCallback.onResume(appId)
        startForegroundService()
    }

    override fun onInitComplete(appId: String) {
        FinAppClient.finAppManager?.onAppletInitComplete(appId)
        FinAppClient.appletLifecycleCallback.onInitComplete(appId)
    }

    override fun registerCallback(callback: ServiceCallback) {
        service.registerCallback(callback)
    }

    override fun unregisterCallback(callback: ServiceCallback) {
        service.unregisterCallback(callback)
    }

    /**
     * The open-type handler, when set, receives the share request instead of appletHandler. In
     * either case, the result, failure or cancel returns to the caller through wrapCallback.
     */
    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: PerformanceCallback) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.shareAppMessage(appInfo, bitmap, wrapCallback(callback))
        } else {
            FinAppClient.appletHandler.shareAppMessage(appInfo, bitmap, wrapCallback(callback))
        }
    }

    override fun getWebViewCookie(appId: String): MutableMap<String, String> {
        return FinAppClient.appletHandler.getWebViewCookie(appId)
    }

    /**
     * When called on the main looper, the user info is read and serialized to JSON on a new
     * single-thread executor, so the read and the callback stay off the main thread. On any other
     * thread it runs inline. The result always goes to onSuccess.
     */
    override fun getUserInfo(callback: PerformanceCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val executorService = Executors.newSingleThreadExecutor()
            executorService.execute {
                callback.onSuccess(gSon.toJson(FinAppClient.appletHandler.userInfo))
            }
            // shutdown lets the task already submitted finish and then releases the executor's
            // thread. A new executor is created for each main-thread call.
            executorService.shutdown()
        } else {
            callback.onSuccess(gSon.toJson(FinAppClient.appletHandler.userInfo))
        }
    }

    /**
     * appletOpenTypeHandler is read again after the null check. If it is null by then, the safe
     * call does nothing and the caller gets no callback.
     */
    override fun getPhoneNumber(callback: PerformanceCallback?) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.getPhoneNumber(wrapCallback(callback))

        } else {
            FinAppClient.appletHandler.getPhoneNumber(wrapCallback(callback))
        }
    }

    /**
     * A null params string becomes an empty JSONObject. A non-null string that is not valid JSON
     * makes the JSONObject constructor throw out of this method. If the open-type handler is null
     * at the second read, the result is false.
     */
    override fun contact(params: String?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.contact(params?.let { JSONObject(it) } ?: JSONObject())
                ?: false
        } else {
            FinAppClient.appletHandler.contact(params?.let { JSONObject(it) } ?: JSONObject())
        }
    }

    /**
     * A null Bundle is replaced by an empty one, so the handlers never receive null. The ?: false
     * covers the open-type handler becoming null after the check.
     */
    override fun feedback(params: Bundle?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.feedback(params ?: Bundle()) ?: false
        } else {
            FinAppClient.appletHandler.feedback(params ?: Bundle())
        }
    }

    override fun launchApp(appId: String?): Boolean {
        return if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.launchApp(appId)
                ?: false
        } else {
            FinAppClient.appletHandler.launchApp(appId)
        }
    }

    /**
     * Unlike the neighbouring requests, this one always goes to appletHandler. Null params become
     * an empty JSONObject, and invalid JSON throws before the handler is called.
     */
    override fun getJsSdkConfig(params: String?, callback: PerformanceCallback?) {
        val obj = if (params != null) {
            JSONObject(params)
        } else {
            JSONObject()
        }
        FinAppClient.appletHandler.getJSSDKConfig(obj, wrapCallback(callback))
    }

    override fun chooseAvatar(callback: PerformanceCallback?) {
        if (FinAppClient.appletOpenTypeHandler != null) {
            FinAppClient.appletOpenTypeHandler?.chooseAvatar(wrapCallback(callback))
        } else {
            FinAppClient.appletHandler.chooseAvatar(wrapCallback(callback))
        }
    }

    /**
     * Renames the applet in the manager first and then in the process pool, so later lookups by
     * appletId find the process that was registered under codeId.
     */
    override fun updateAppletId(codeId: String, appletId: String) {
        FinAppClient.finAppManager?.updateAppletId(codeId, appletId)
        FinAppProcessPool.replaceAppId(codeId, appletId)
    }

    /**
     * Uses the same main-thread hand-off as getUserInfo. The try only covers exceptions raised on
     * the calling thread. An exception inside the executor task is not caught here.
     */
    override fun getMoreMenuItems(appletId: String, callback: PerformanceCallback) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                val executorService = Executors.newSingleThreadExecutor()
                executorService.execute {
                    callback.onSuccess(
                        gSon.toJson(
                            FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)
                        )
                    )
                }
                executorService.shutdown()
            } else {
                callback.onSuccess(gSon.toJson(FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The host handler call is wrapped in UiThreadUtils.runOnUiThread with the service as context.
     * The result comes back through an inline adapter that maps failure to onError(-1, null).
     */
    override fun onRegisteredMoreMenuItemClicked(
        appletId: String,
        path: String,
        menuItemId: String,
        title: String?,
        icon: Bitmap?,
        callback: PerformanceCallback
    ) {
        UiThreadUtils.runOnUiThread(service) {
            FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(
                appletId,
                path,
                menuItemId,
                title,
                icon,
                object : IAppletHandler.IAppletCallback {
                    // Failure and success swallow exceptions thrown by the remote callback, so
                    // they do not propagate into the host handler. Cancel is passed on unguarded.
                    override fun onFailure() {
                        try {
                            callback.onError(-1, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onSuccess(result: JSONObject?) {
                        try {
                            callback.onSuccess(result?.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onCancel() {
                        callback.onCancel()
                    }

                }
            )
        }
    }

    override fun onNavigationBarCloseButtonClicked(appletId: String) {
        UiThreadUtils.runOnUiThread(service) {
            FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(appletId)
        }
    }

    /**
     * Returns whatever session id FinAppClient currently holds, which may be null.
     */
    override fun getSessionId(): String? {
        return FinAppClient.sessionId
    }


    override fun recordEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        pagePath: String?,
        eventType: String,
        eventName: String,
        ts: Long,
        eventDesc: String?
    ) {
        // The recorder takes non-null strings, so every optional field is sent as "" when absent.
        // The other record* methods follow the same rule. Each record* is one of the recorder's
        // insert* events; appType, appTitle and pagePath have no place there, and the session does not
        // carry the framework version or organisation, so those are recorded as "".
        eventRecorder.insertSessionEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            eventType,
            eventName,
            ts,
            eventDesc ?: ""
        )
    }

    /**
     * Forwards to eventRecorder.insertPageEvent. statusCode, eventDesc, loadTime, errMsg and
     * apiName fill the event-specific slots after apiServer.
     */
    override fun recordLoadEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        statusCode: Long,
        eventDesc: String?,
        loadTime: Long,
        errMsg: String?,
        apiName: String?
    ) {
        eventRecorder.insertPageEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            statusCode,
            eventDesc ?: "",
            loadTime,
            errMsg ?: "",
            apiName ?: ""
        )
    }

    /**
     * Forwards to eventRecorder.insertLaunchEvent, with eventDesc and enterTime as the
     * event-specific values.
     */
    override fun recordAppEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        eventDesc: String?,
        enterTime: Long
    ) {
        eventRecorder.insertLaunchEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            eventDesc ?: "",
            enterTime
        )
    }

    /**
     * Forwards to eventRecorder.insertAppEvent, passing pageId, pagePath and enterTime through
     * unchanged, since they are non-null here.
     */
    override fun recordPageEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        pageId: String,
        pagePath: String,
        enterTime: Long
    ) {
        eventRecorder.insertAppEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            pageId,
            pagePath,
            enterTime
        )
    }

    /**
     * Forwards to eventRecorder.insertNetworkEvent with pageId, pagePath and domReadyTime after
     * the shared leading fields.
     */
    override fun recordPageRender(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        pageId: String,
        pagePath: String,
        domReadyTime: Long
    ) {
        eventRecorder.insertNetworkEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            pageId,
            pagePath,
            domReadyTime
        )
    }

    /**
     * Forwards to eventRecorder.insertExitEvent, with eventDesc and startTime as the trailing
     * values.
     */
    override fun recordStartEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        eventDesc: String?,
        startTime: Long
    ) {
        eventRecorder.insertExitEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            eventDesc ?: "",
            startTime
        )
    }

    /**
     * Forwards to eventRecorder.insertErrorEvent. The nullable pageId and pagePath become "" when
     * absent, and exitTime is passed as is.
     */
    override fun recordExitEvent(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        pageId: String?,
        pagePath: String?,
        exitTime: Long
    ) {
        eventRecorder.insertErrorEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            pageId ?: "",
            pagePath ?: "",
            exitTime
        )
    }

    /**
     * Forwards to eventRecorder.insertTimedEvent. firstPaint, fmp and domReadyTime are passed in
     * that order, followed by eventDesc.
     */
    override fun recordPerformance(
        appletId: String,
        apiServer: String?,
        appType: String?,
        sequence: Int,
        isLocal: Boolean,
        appTitle: String?,
        appVersion: String?,
        firstPaint: Long,
        fmp: Long,
        domReadyTime: Long,
        eventDesc: String?
    ) {
        eventRecorder.insertTimedEvent(
            appletId,
            appVersion ?: "",
            sequence,
            isLocal,
            "",
            "",
            apiServer ?: "",
            firstPaint,
            fmp,
            domReadyTime,
            eventDesc ?: ""
        )
    }

    /**
     * Requires FinAppClient.getPerformanceManager to return a ProcessPerformanceManager for this
     * appId. A null or any other type makes the cast throw. params must be Gson JSON for a
     * Performance object.
     */
    override fun reportPerformance(appId: String, params: String) {
        val performanceManager = FinAppClient.getPerformanceManager(appId) as ProcessPerformanceManager
        val performance = gSon.fromJson(
            params, Performance::class.java
        )
        performanceManager.dispatchPerformance(performance)
    }

    /**
     * Reports the four animation resource ids under fixed keys. The back-navigation pair comes
     * from activityTransitionAnim.reverse(), so the two directions are taken from the same
     * configured animation.
     */
    override fun getTransitionAnims(): Map<String, Int> {
        val toFrontAnim = activityTransitionAnim
        val toBackAnim = activityTransitionAnim.reverse()
        return mapOf(
            "toFrontEnterAnim" to toFrontAnim.enterAnim,
            "toFrontExitAnim" to toFrontAnim.exitAnim,
            "toBackEnterAnim" to toBackAnim.enterAnim,
            "toBackExitAnim" to toBackAnim.exitAnim
        )
    }

    /**
     * Replaces each registered view value with its name property so the map holds only strings.
     * toMap returns a read-only copy, so later registrations do not change what was returned.
     */
    override fun getRegisteredViews(): Map<String, String> {
        val views = FinAppClient.nativeViewManager.getRegisterViews()
        val map = mutableMapOf<String, String>()
        views.forEach {
            map[it.key] = it.value.name
        }
        return map.toMap()
    }

    /**
     * Returns a copy of the inner registrations rather than the manager's own map.
     */
    override fun getInnerRegisterViews(): Map<String, String> {
        return FinAppClient.nativeViewManager.innerRegisterViews.toMap()
    }

    /**
     * Null or blank info is ignored. Otherwise info must be Gson JSON for FinAppInfo. A parse
     * error, or any exception from starting, is printed and not reported to the caller. A missing
     * appId becomes "".
     */
    override fun startAppletFromInfo(info: String?, singleTask: Boolean, singleProcess: Boolean) {
        if (info.isNullOrBlank()) {
            return
        }
        try {
            val appletInfo = gSon.fromJson(
                info, FinAppInfo::class.java
            )
            val appId = appletInfo.appId ?: ""
            val fromAppId = appletInfo.fromAppId
            val decryptInfo = appletInfo.cryptInfo
            val startParams = appletInfo.startParams
            // Any running process for this appId is finished before the start request, so the
            // applet opens fresh rather than reusing the old instance.
            FinAppProcessPool.finishAppProcess(appId)
            // Without cryptInfo, the request is built from the info's own apiServer, sequence,
            // appType, start parameters and fromAppId, with "" for a missing apiServer or appType.
            // With cryptInfo, the decrypt path is taken and only isFromManager, fromAppId and
            // appId go alongside it.
            if (decryptInfo.isNullOrBlank()) {
                val appType = appletInfo.appType ?: ""
                val apiServer = appletInfo.finStoreConfig?.apiServer ?: ""
                val sequence = appletInfo.sequence
                FinAppClient.finAppManager?.startApplet(
                    service,
                    IFinAppletRequest.fromAppId(
                        apiServer,
                        appId
                    )
                        .setSequence(sequence)
                        .setAppType(appType)
                        .setStartParams(startParams)
                        .apply { setFromAppId(fromAppId) }
                        .setSingleTask(singleTask)
                        .setSingleProcess(singleProcess)
                )
            } else {
                val startAppletRequest = StartAppletDecryptRequest(decryptInfo)
                FinAppClient.finAppManager?.startApplet(
                    service,
                    startAppletRequest,
                    appletInfo.isFromManager,
                    fromAppId,
                    appId,
                    singleTask,
                    singleProcess
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * startParams must be Gson JSON for StartParams. A null string gives null start parameters.
     * The manager's result string is not passed on: the caller only learns of success. Progress
     * updates are dropped.
     */
    override fun startApplet(
        appId: String,
        startParams: String?,
        fromAppId: String,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: PerformanceCallback
    ) {
        FinAppClient.finAppManager?.startApplet(
            service,
            IFinAppletRequest.fromAppId(appId)
                .setStartParams(gSon.fromJson(startParams, FinAppInfo.StartParams::class.java))
                .apply { setFromAppId(fromAppId) }
                .setSingleTask(singleTask)
                .setSingleProcess(singleProcess),
            object :
                FinCallback<String> {
                override fun onSuccess(result: String?) {
                    callback.onSuccess(null)
                }

                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error)
                }

                override fun onProgress(progress: Int, data: String?) {
                    //not implementation
                }
            })
    }

    /**
     * Always passes true in the isFromManager position and no fromAppId. No callback is taken, so
     * the caller gets no outcome.
     */
    override fun startAppletByDecryptInfo(
        appId: String,
        info: String,
        singleTask: Boolean,
        singleProcess: Boolean
    ) {
        val decryptRequest =
            StartAppletDecryptRequest(info)
        FinAppClient.finAppManager?.startApplet(
            service,
            decryptRequest,
            true,
            null,
            appId,
            singleTask,
            singleProcess
        )
    }

    /**
     * The "localApplets" server name selects the configured navigate delegate. If that delegate is
     * null, the call returns without invoking callback. Any other apiServer starts the applet from
     * that server, with the same result handling as startApplet.
     */
    override fun startAppletByApiServer(
        apiServer: String,
        appId: String,
        startParams: String?,
        fromAppId: String,
        singleTask: Boolean,
        singleProcess: Boolean,
        callback: PerformanceCallback
    ) {
        if (apiServer == "localApplets") {
            val navigateDelegate = FinAppClient.finAppConfig?.navigateDelegate
            val params = startParams?.let {
                gSon.fromJson(it, FinAppInfo.StartParams::class.java)
            }
            // The delegate receives a Navigator to call back once it has resolved the local
            // applet's packages and runtime. Success is reported only when the Navigator starts
            // the applet.
            navigateDelegate?.run {
                navigateToMiniProgram(
                    service,
                    apiServer,
                    appId,
                    params,
                    fromAppId,
                    object : Navigator {
                        // Builds a FinAppInfo from the resolved values and starts the local applet
                        // with the API whitelist registered for this appId. The three null
                        // arguments leave those parameters unset. singleTask, singleProcess and
                        // callback are the outer call's values.
                        override fun navigate(
                            context: Context,
                            appId: String,
                            appVersion: String,
                            title: String?,
                            avatar: String?,
                            domain: AppRuntimeDomain?,
                            packages: List<Package>?,
                            startParams: FinAppInfo.StartParams?,
                            frameworkPath: String,
                            environment: Boolean
                        ) {
                            val finAppInfo = FinAppInfo().apply {
                                this.appId = appId
                                this.appTitle = title
                                this.appVersion = appVersion
                                this.appAvatar = avatar
                                this.startParams = startParams
                                this.fromAppId = fromAppId
                            }
                            FinAppClient.run {
                                finAppManager?.startLocalApplet(
                                    context,
                                    finAppInfo,
                                    domain,
                                    packages,
                                    frameworkPath,
                                    environment,
                                    null,
                                    null,
                                    null,
                                    extensionApiManager.getLocalAppletApiWhiteList(appId),
                                    singleTask, singleProcess,
                                    object :
                                        FinCallback<Any?> {
                                        override fun onSuccess(result: Any?) {
                                            callback.onSuccess(null)
                                        }

                                        override fun onError(code: Int, error: String?) {
                                            callback.onError(code, error)
                                        }

                                        override fun onProgress(progress: Int, data: String?) {
                                            //not implementation
                                        }
                                    })
                            }
                        }
                    },
                    object :
                        FinCallback<Map<String, Any?>?> {
                        // Left empty on purpose: success reaches the caller only from
                        // startLocalApplet's callback inside the Navigator. Calling onSuccess here
                        // as well would notify it twice.
                        override fun onSuccess(result: Map<String, Any?>?) {

                        }

                        // A failure in the delegate's own navigation is passed through with its
                        // code and message, so the caller hears of errors from both stages.
                        override fun onError(code: Int, error: String?) {
                            callback.onError(code, error)
                        }

                        override fun onProgress(progress: Int, data: String?) {
                            //not implementation
                        }
                    })
            }
        } else {
            FinAppClient.finAppManager?.startApplet(
                service,
                IFinAppletRequest.fromAppId(apiServer, appId)
                    .setStartParams(gSon.fromJson(startParams, FinAppInfo.StartParams::class.java))
                    .apply { setFromAppId(fromAppId) }
                    .setSingleTask(singleTask)
                    .setSingleProcess(singleProcess),
                object :
                    FinCallback<String> {
                    override fun onSuccess(result: String?) {
                        callback.onSuccess(null)
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error)
                    }

                    override fun onProgress(progress: Int, data: String?) {
                        //not implementation
                    }
                })
        }
    }

    /**
     * A null appType is ignored. Otherwise the API manager finishes the running applet for that
     * type.
     */
    override fun finishRunningApplet(appType: String?) {
        appType?.let { FinAppClient.appletApiManager.finishRunningApplet(it) }
    }

    /**
     * The router takes the target applet first, so toAppId and appId are swapped relative to this
     * method's parameters.
     */
    override fun navigateBack(appId: String, appType: String?, toAppId: String) {
        FinAppAIDLRouter.navigateBack(toAppId, appId, appType)
    }

    /**
     * The host's process-call handler runs through UiThreadUtils.runOnUiThread. If no handler is
     * configured, nothing is called and the caller's callback never fires. Exceptions thrown by
     * the caller's callback are printed rather than passed back into the handler.
     */
    override fun processCall(name: String, data: String?, callback: PerformanceCallback) {
        UiThreadUtils.runOnUiThread(service) {
            FinAppClient.appletProcessCallHandler?.onAppletProcessCall(
                name,
                data,
                object : FinCallback<String?> {
                    override fun onSuccess(result: String?) {
                        try {
                            callback.onSuccess(result)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        try {
                            callback.onError(code, error)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onProgress(progress: Int, data: String?) {
                        //not implementation
                    }
                }
            )
        }
    }

}
