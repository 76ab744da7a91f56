/*
 * Routes applet launches and cross-process requests from the host to applet processes tracked by
 * FinAppProcessPool. init binds to a service in the app's own package and syncs the process pool.
 * Service calls made before the connection is up are queued as lambdas and flushed in order when
 * onServiceConnected fires. Requests keyed by appId wait in a per-appId list until
 * onFinAppProcessAvailable reports that the process exists. launchApplet compares the requested
 * single-task and single-process modes with the recorded process to decide whether to reuse, close
 * or finish the old one. startAppletActivity then serializes the config and applet info into the
 * Intent that starts the applet activity.
 */
package app.bridge

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.syvonix.lib.applet.anim.getActivityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.AppletLaunchChecker
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import app.display.addFlagsIf
import app.display.newDocument
import app.display.orElse
import app.display.overridePendingTransition
import app.display.singleTask
import app.display.startBy
import app.dalnodex.DalnoDexManager
import app.util.RepeatScheduler
import app.util.getProcessNameByPid
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object FinAppAIDLRouter {

    /**
     * Created lazily and reused for every JSON serialization in startAppletActivity.
     */
    private val gSon by lazy {
        Gson()
    }

    /**
     * Holds actions waiting for an applet process, keyed by appId. Lists are appended and drained
     * only while holding the router's monitor, so insertion order is run order.
     */
    private val pendingFinAppActions by lazy {
        ConcurrentHashMap<String, MutableList<(app.bridge.FinAppProcess) -> Unit>>()
    }

    /**
     * FIFO of service calls deferred until the connection is bound. queueAidlCall fills it and
     * runPendingAidlCalls empties it.
     */
    private val pendingFinAppAidlServiceMethods by lazy {
        ArrayList<() -> Unit>()
    }

    /**
     * Only the connection callbacks set this flag. getAppletState, notifyAppletActive and
     * isAppletLoading read it and bail out when it is false.
     */
    private var isServiceBound = false

    private var service: FinAppAIDLService? = null

    private val aidlServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            isServiceBound = true
            FinAppTrace.d("FinAppAIDLRouter", "onServiceConnected")
            // If the binder is not an AppletServiceImpl, service stays null while the flag is
            // true. Flushed and later calls then reach only a null receiver and do nothing.
            service = (binder as? AppletServiceImpl)?.service
            // Flushes the calls queued before the bind. They run after service is assigned, so
            // they see the new reference.
            runPendingAidlCalls()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // service keeps its old reference after a disconnect. The false flag makes
            // queueAidlCall queue new calls until the next connect.
            isServiceBound = false
            FinAppTrace.d("FinAppAIDLRouter", "onServiceDisconnected")
        }

    }

    /**
     * Binding is asynchronous, so the sync call queued by initAndSyncProcesses normally waits in
     * the queue until the connection arrives.
     */
    fun init(application: Application) {
        bindAidlService(application)
        initAndSyncProcesses(application)
    }


    private  fun initAndSyncProcesses(application: Application) {
        // The local pool sync runs immediately. The service-side sync is queued because the
        // binding just requested is usually not connected yet.
        FinAppProcessPool.syncFinAppProcesses(application)
        queueAidlCall("syncFinAppProcesses") {
            service?.syncFinAppProcesses()
        }
    }

    /**
     * Returns null when there is no service reference, the connection is not bound, or the pool
     * has no process for appId. Otherwise it asks the service for the state of that process.
     */
    fun getAppletState(appId: String) :String? {
        service ?: return null
        if (!isServiceBound) {
            return null
        }
        val process = FinAppProcessPool.getFinAppProcess(appId)
        return if(process != null) {service?.getAppletState(process)} else null
    }

    /**
     * The pool side calls this when a process becomes known. It runs whatever
     * dispatchProcessAction parked for that process's appId.
     */
    fun onFinAppProcessAvailable(finAppProcess: app.bridge.FinAppProcess) {
        FinAppTrace.d("FinAppAIDLRouter", "onFinAppProcessAvailable $finAppProcess")
        finAppProcess.runPendingActions()
    }

    private fun app.bridge.FinAppProcess.runPendingActions() {
        // Locks on the router so checkProcessAndRunAction cannot append between the copy and the
        // removal. The monitor is reentrant, so actions that call queueAidlCall on this thread do
        // not block.
        synchronized(this@FinAppAIDLRouter) {
            val actions = pendingFinAppActions[appId]
            if (actions.isNullOrEmpty()) {
                return
            }

            // Copies before removing the map entry so iteration runs over a stable list. The
            // actions run after the key is gone, so an action that dispatches again for the same
            // appId with a registered process runs at once instead of being parked.
            val copyActions = actions.toList()
            pendingFinAppActions.remove(appId)

            copyActions.forEach { action ->
                action(this)
            }
        }
    }

    private fun runPendingAidlCalls() {
        // Runs the deferred calls while still holding the lock. A concurrent queueAidlCall waits
        // until the whole batch has run, then finds the list empty and executes directly.
        synchronized(this) {
            val methods = pendingFinAppAidlServiceMethods.toList()
            pendingFinAppAidlServiceMethods.clear()

            methods.forEach { method ->
                method()
            }
        }
    }

    /**
     * Runs action at once only when bound and nothing is waiting; otherwise it is appended so it
     * cannot overtake earlier deferred calls. For example, calls a and b made before connect are
     * queued as [a, b] and run a then b on connect; a later call c runs immediately.
     */
    private fun queueAidlCall(methodName: String, action: () -> Unit) {
        FinAppTrace.d("FinAppAIDLRouter", "invokeFinAppAidlServiceMethod $methodName, ${isServiceBound}")
        synchronized(this) {
            if (isServiceBound) {
                if (pendingFinAppAidlServiceMethods.isEmpty()) {
                    action()
                } else {
                    pendingFinAppAidlServiceMethods.add(action)
                }
            } else {
                pendingFinAppAidlServiceMethods.add(action)
            }
        }
    }

    /**
     * Thin wrapper that hands the action to checkProcessAndRunAction.
     */
    @SuppressLint("CheckResult")
    private fun dispatchProcessAction(appId: String, action: (FinAppProcess) -> Unit) {
        checkProcessAndRunAction(appId, action)
    }

    /**
     * Either runs action now with the registered process or parks it under appId until
     * onFinAppProcessAvailable.
     */
    private fun checkProcessAndRunAction(appId: String, action: (FinAppProcess) -> Unit) {
        synchronized(this) {
            val process = FinAppProcessPool.getFinAppProcess(appId)
            FinAppTrace.d("FinAppAIDLRouter", "checkFinAppProcessAndRunAction process is $process")
            val pendingActions = pendingFinAppActions[appId]

            // No process yet, so this starts a new list for the appId or extends the existing one.
            if (process == null) {
                if (pendingActions == null) {
                    val actions = mutableListOf(action)
                    pendingFinAppActions[appId] = actions
                } else {
                    pendingActions.add(action)
                }
            } else {
                // A process exists but earlier actions are still parked, so this one joins the
                // tail instead of jumping ahead. They all run on the next onFinAppProcessAvailable
                // for that process.
                if (pendingActions.isNullOrEmpty()) {
                    action(process)
                } else {
                    pendingActions.add(action)
                }
            }
        }
    }

    /**
     * Wrappers of this shape defer the service call through queueAidlCall, with the process
     * captured in the lambda. The call runs immediately when bound with an empty queue and later
     * otherwise.
     */
    fun killDuplicateApplet(finAppProcess: app.bridge.FinAppProcess) {
        queueAidlCall("killDuplicateApplet") {
            service?.killDuplicateApplet(finAppProcess)
        }
    }

    /**
     * Acts only on the local pool; no service call is queued.
     */
    fun clearProcessForApp(appId: String) {
        FinAppProcessPool.killFinAppProcess(appId)
    }

    @SuppressLint("CheckResult")
    fun navigateBack(appId: String, backAppId: String, backSchema: String?) {
        // Deferral happens in two stages: first it waits for a process for appId, then for the
        // service connection, before onNavigateBackApp is sent.
        dispatchProcessAction(appId) { finAppProcess ->
            queueNavigateBackApp(finAppProcess, backAppId, backSchema)
        }
    }

    private fun queueNavigateBackApp(process: app.bridge.FinAppProcess, backAppId: String, backSchema: String?) {
        queueAidlCall("onNavigateBackApp") {
            service?.onNavigateBackApp(process, backAppId, backSchema)
        }
    }

    
    /**
     * Unlike dispatchProcessAction, nothing is parked in pendingFinAppActions. A missing process
     * is polled for instead, and noFinAppProcess is the fallback.
     */
    fun checkProcessAndRunForSdkApi(
        appId: String,
        action: (app.bridge.FinAppProcess) -> Unit, noFinAppProcess: () -> Unit
    ) {
        // Declared var so the scheduled lambdas can reassign it; both the command and exec lambdas
        // read this captured variable.
        var process = FinAppProcessPool.getFinAppProcess(appId)
        FinAppTrace.d("FinAppAIDLRouter", "checkFinAppProcessAndRunActionForSdkApi process is $process")

        // Polling uses initialDelay 100 ms, period 100 ms and total 50. The command shuts its
        // executor down before running action once the pool returns a process. exec calls
        // noFinAppProcess only when process is still null at that point.
        if(process == null) {
            // 每 100ms 重新查找一次进程，找到后停止轮询并执行 action
            RepeatScheduler.scheduleRepeating(
                command = { _, executor ->

                    process = FinAppProcessPool.getFinAppProcess(appId)

                    FinAppTrace.d("FinAppAIDLRouter", "checkFinAppProcessAndRunActionForSdkApi the process is $process")

                    process?.also { finAppProcess ->
                        executor.shutdown()
                        action(finAppProcess)
                    }


                },
                exec = {
                    process?: noFinAppProcess()
                },
                total = 50L,
                initialDelay = 100L,
                period = 100L,

                )
        } else {
            // A captured var cannot be smart-cast, so the non-null assertion is needed here; the
            // null check just above guarantees a value.
            action(process!!)
        }
    }

    fun getCurrentWebViewUrl(
        finAppProcess: app.bridge.FinAppProcess,
        apiCallback: PerformanceCallback.ApiCallback
    ) {
        queueAidlCall("getCurrentWebViewURL") {
            service?.getCurrentWebViewURL(finAppProcess, apiCallback)
        }
    }

    /**
     * 清除所有进程
     */
    fun clearAllProcesses() {
        // Affects only the local pool, like clearProcessForApp.
        FinAppProcessPool.killAllFinAppProcesses()
    }

    /**
     * 启动小程序
     *
     * @param context 上下文
     * @param finAppInfo 小程序信息
     * @param isSingleTask 是否单任务
     * @param isSingleProcess 是否单进程
     */
    fun startApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean
    ) {
        // Forwards without schemes or an error state, so startAppletActivity falls back to the
        // host's stored whitelist for this appId.
        launchApplet(
            context,
            finAppInfo,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess
        )
    }

    /**
     * 启动小程序
     *
     * @param context 上下文
     * @param appInfo 小程序信息
     * @param schemes 扩展白名单
     * @param miniProgramState 错误信息
     * @param isSingleTask 是否单任务
     * @param isSingleProcess 是否单进程
     */
    fun launchApplet(
        context: Context,
        appInfo: FinAppInfo,
        schemes: List<String>? = null,
        miniProgramState: Error? = null,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
    ) {
        val process: FinAppProcess?

        val appId = appInfo.getAppId()
        // Throws if the client has no config. The config's maximum running applet count feeds the
        // choice of home activity name.
        val finAppConfig = FinAppClient.getFinAppConfig()!!
        val homeProcessCount = finAppConfig.getMaxRunningApplet()

        process = FinAppProcessPool.getFinAppProcess(appId)
        // Resolves the recorded pid to a process name. A pool entry whose pid yields a null or
        // empty name is handled like no entry at all.
        val processName =
            if (process == null)
                null
            else
                getProcessNameByPid(context, process.processId)
        // True only when a pool entry exists and its pid resolves to a non-empty process name.
        // False sends control to the fresh-launch branch at the bottom.
        val isDeadFinAppProcess = process != null && !processName.isNullOrEmpty()

        if (isDeadFinAppProcess) {

            val oldActivityName = process!!.activityName // 小程序页面名称
            // The digit at the end of the old activity name picks the slot: a name ending in 3
            // gives number 3, passed to buildHomeActivityName with the process limit and mode.
            // last() throws on an empty name, and toInt throws NumberFormatException if that
            // character is not a digit.
            val number: Int =
                oldActivityName.last().toString().toInt() // 页面名称的最后一位数字
            val activityName =
                FinAppProcessPool.buildHomeActivityName(number, homeProcessCount, isSingleProcess) // 通过小程序页面名称获取

            // For a single-process request, the old process either has the other mode (its task is
            // finished), can be reused, or is replaced after a delay.
            if (isSingleProcess) {

                // The old entry is not single-process, so only its task is finished and the
                // activity starts fresh with startAppletFlag false.
                if (!process.isSingleProcess) {
                    finishAndRemoveTask(context, oldActivityName)
                    startAppletActivity(
                        context,
                        activityName,
                        appInfo,
                        schemes,
                        false,
                        miniProgramState,
                        isSingleTask,
                        isSingleProcess,
                        )
                    return
                }

                // True only when the new type is "release" and the recorded process has that same
                // type. A "release" launch over a process recorded with another type gives false.
                val isSameReleaseApp = appInfo.getAppType() == "release" &&
                        appInfo.getAppType() == process.appType

                val isDevelopVersion = AppletLaunchChecker.canReuseProcess(appInfo)

                // startAppletFlag is true here, but startAppletActivity reads it only when neither
                // mode is requested. So in this single-process branch the intent matches the one
                // built with false.
                if (isSameReleaseApp || isDevelopVersion) {
                    // 重复打开同一个应用
                    startAppletActivity(
                        context,
                        activityName,
                        appInfo,
                        schemes,
                        true,
                        miniProgramState,
                        isSingleTask,
                        isSingleProcess,
                        )
                    return
                }

                // closeApplet is only queued through the service connection. The main-thread
                // handler then waits 50 ms before unregistering the old process and starting the
                // new activity, and the close is not awaited beyond that delay.
                closeApplet(process)
                // 延迟 50ms 后注销旧进程再启动
                Handler(Looper.getMainLooper()).postDelayed({
                    FinAppProcessPool.unregisterFinAppProcess(process)
                    startAppletActivity(
                        context,
                        activityName,
                        appInfo,
                        schemes,
                        false,
                        miniProgramState,
                        isSingleTask,
                        isSingleProcess,
                        )
                }, 50)

                return
            }

            // From here on the request is single-task and not single-process.
            if (isSingleTask) {
                // Both old and new are single-task. The close is queued, and the new activity
                // starts without the 50 ms wait used in the single-process branch.
                if (process.isSingleTask) {
                    closeApplet(process)
                    startAppletActivity(
                        context,
                        activityName,
                        appInfo,
                        schemes,
                        false,
                        miniProgramState,
                        isSingleTask,
                        isSingleProcess,
                        )
                    return
                }

                // The old process was not single-task, so its task is finished by the old activity
                // name before starting.
                finishAndRemoveTask(context, oldActivityName)
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )

                return
            }

            // From here on neither mode is requested. An old process in either special mode is
            // closed and replaced by a fresh start.
            if (process.isSingleProcess) {
                closeApplet(process)
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
                return
            }

            if (process.isSingleTask) {
                closeApplet(process)
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
                return
            }

            // Applies the same reuse test as the single-process branch.
            val isSameReleaseApp = appInfo.getAppType() == "release" &&
                    appInfo.getAppType() == process.appType

            val isDevelopVersion = AppletLaunchChecker.canReuseProcess(appInfo)
            if (isSameReleaseApp || isDevelopVersion) {
                // 重复打开同一个应用，检查是否加载完成，如果还没有加载完成，则不进行任何操作
                val isLoading = isAppletLoading(process)
                val now = SystemClock.elapsedRealtime()
                val lastLaunchTime = process.timestamp
                // now minus process.timestamp is only logged and does not affect the decision.
                FinAppTrace.e("FinAppAIDLRouter", "last launch time: ${now - lastLaunchTime}, isLoading: $isLoading")
                // Reuse is skipped while the service reports the applet as loading, so a repeated
                // launch during load starts nothing. When the service is unbound, isAppletLoading
                // returns false and the activity is started.
                if (isLoading) return
                // Here startAppletFlag true matters: with neither mode set, it keeps
                // FLAG_ACTIVITY_CLEAR_TASK off, so the existing task is not cleared.
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    true,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
                return
            }

            // The task is looked up by the new activityName. After 50 ms the old process is
            // unregistered and the activity is started.
            finishAndRemoveTask(context, activityName)
            // 延迟 50ms 后注销旧进程再启动
            Handler(Looper.getMainLooper()).postDelayed({
                FinAppProcessPool.unregisterFinAppProcess(process)
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
            }, 50)

        } else {

            // No live process exists for appId. The pool picks a home activity slot for the limit
            // and mode, and that slot may still be held by another applet's process.
            val activityName = FinAppProcessPool.getHomeActivityName(homeProcessCount, isSingleProcess)
            val fp = FinAppProcessPool.getFinAppProcessByActivityName(activityName)
            if (fp == null) {
                // The slot is free, so the activity starts directly with a clear-task start in
                // plain mode.
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
            } else {
                // The slot is taken. A single-process request closes a single-process occupant or
                // finishes any other occupant's task. Otherwise a single-task occupant is closed,
                // or the task is finished only for a single-task request. A plain request over a
                // plain occupant changes nothing and relies on FLAG_ACTIVITY_CLEAR_TASK.
                if (isSingleProcess) {
                    if (fp.isSingleProcess) {
                        closeApplet(fp)
                    } else {
                        finishAndRemoveTask(context, activityName)
                    }
                } else if (fp.isSingleTask) {
                    closeApplet(fp)
                } else if (isSingleTask) {
                    finishAndRemoveTask(context, activityName)
                }
                startAppletActivity(
                    context,
                    activityName,
                    appInfo,
                    schemes,
                    false,
                    miniProgramState,
                    isSingleTask,
                    isSingleProcess,
                    )
            }
        }

    }

    /**
     * Builds and fires the launch Intent for the chosen activity class. startAppletFlag takes
     * effect only when neither single-task nor single-process is requested.
     */
    private fun startAppletActivity(
        context: Context,
        activityName: String,
        appInfo: FinAppInfo,
        schemes: List<String>?,
        startAppletFlag: Boolean,
        miniProgramState: Error?,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
    ) {
        // Set before serialization so the timestamp is part of the finAppInfo JSON.
        appInfo.setLaunchTime(System.currentTimeMillis())
        // The config extra is the merged config for this appId and its start params, not the bare
        // client config.
        val intent = Intent().setClassName(context, activityName)
            .putExtra("finAppConfig", gSon.toJson(FinAppClient.getMergedFinAppConfig(appInfo.getAppId(), appInfo.getStartParams())))
            .putExtra("finAppInfo", gSon.toJson(appInfo))
        // The host's API whitelist for the applet travels with it to the applet's process.
        (schemes ?: FinAppClient.extensionApiManager.getLocalAppletApiWhiteList(appInfo.getAppId()))?.let {
            // putStringArrayListExtra needs an ArrayList, so the list is copied into one. If both
            // schemes and the stored whitelist are null, the extra is omitted.
            val list = ArrayList<String>()
            list.addAll(it)
            intent.putStringArrayListExtra("finAppExtensionWhiteList", list)
        }
        // Orientation is forwarded only when the caller is an Activity; other contexts send none.
        if (context is Activity) {
            intent.putExtra("requestedOrientation", context.requestedOrientation)
        }
        intent.putExtra("sessionId", FinAppClient.getSessionId())
            .putExtra("error", miniProgramState)
            .putExtra("isSingleTask", isSingleTask)
            .putExtra("isSingleProcess", isSingleProcess)

        // Plain mode applies the newDocument and singleTask helpers. Clear-task is added only for
        // a fresh start: false from the fresh-launch paths adds it, while true from the reuse path
        // leaves it off.
        if (!isSingleTask && !isSingleProcess) {
            intent.newDocument()
                .singleTask()

            intent.addFlagsIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) { !startAppletFlag }
        }
        intent.startBy(context)
        // Applies the enter and exit animations from getActivityTransitionAnim right after the
        // start call.
        context.overridePendingTransition(
            getActivityTransitionAnim().enterAnim,
            getActivityTransitionAnim().exitAnim
        )
    }

    /**
     * 结束并移除页面所在的任务
     *
     * @param context 上下文
     * @param activityName 页面名称
     */
    private fun finishAndRemoveTask(
        context: Context,
        activityName: String,
    ) {
        // Does nothing when no task matches activityName; otherwise the whole task is finished and
        // removed.
        val task =
            FinAppProcessPool.getAppTaskByActivityName(context, activityName)
        task?.also {
            it.finishAndRemoveTask()
            FinAppTrace.e("FinAppAIDLRouter", "finishAndRemoveTask:$task")
        }
    }

    /**
     * 小程序是否加载中
     */
    private fun isAppletLoading(process: app.bridge.FinAppProcess): Boolean {
        // The local copy lets the null check smart-cast before the call, since the field is a
        // mutable var.
        val service = service
        if (service == null || !isServiceBound) {
            return false
        }
        return service.isAppletLoading(process)
    }

    /**
     * Public and queued like the other wrappers. launchApplet also calls it to close a process
     * before replacing it.
     */
    fun closeApplet(finAppProcess: app.bridge.FinAppProcess) {
        queueAidlCall("closeApplet") {
            service?.closeApplet(finAppProcess)
        }
    }

    private fun bindAidlService(application: Application) {
        val packageName = application.packageName
        // Limits the intent to the app's own package, with the action built from the package name
        // plus ".action.APP_AIDL_SERVER".
        val intent = Intent().apply {
            `package` = packageName
            action = "$packageName.action.APP_AIDL_SERVER"
        }

        // BIND_AUTO_CREATE creates the service if needed. Results arrive through
        // aidlServiceConnection.
        application.bindService(intent, aidlServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Copies fields from the decrypted info into a new FinAppInfo and launches it. This variant
     * and startAppletFromDecryptInfoBasic set the same fields; startAppletFromDecryptInfo also
     * copies debug info.
     */
    fun startAppletFromDecryptInfoPlain(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean,
    ) {
        val appInfo = FinAppInfo()
        appInfo.setAppId(startAppletDecryptInfo.getAppId())
        appInfo.setCodeId(startAppletDecryptInfo.getCodeId())
        // A missing sequence becomes -1 through orElse and is then narrowed to Int.
        appInfo.setSequence(
            startAppletDecryptInfo.getSequence().orElse(-1).toInt()
        )
        appInfo.setAppType(startAppletDecryptInfo.getType())
        appInfo.setStartParams(startAppletDecryptInfo.getStartParams())
        appInfo.setCryptInfo(startAppletDecryptInfo.getMopQrCodeSign())
        appInfo.setFromManager(startAppletDecryptInfo.isFromManager())
        appInfo.setFromAppId(fromAppId)
        appInfo.setFinStoreConfig(finStoreConfig)
        appInfo.setStartTime(startTime)
        appInfo.setSchemes(schemes)
        appInfo.setHideMiniProgramCloseButton(hideMiniProgramCloseButton)
        launchApplet(context, appInfo, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess)
    }

    /**
     * Performs the same field copy and launch as startAppletFromDecryptInfoPlain.
     */
    fun startAppletFromDecryptInfoBasic(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean,
    ) {
        val appInfo = FinAppInfo()
        appInfo.setAppId(startAppletDecryptInfo.getAppId())
        appInfo.setCodeId(startAppletDecryptInfo.getCodeId())
        appInfo.setSequence(
            startAppletDecryptInfo.getSequence().orElse(-1).toInt()
        )
        appInfo.setAppType(startAppletDecryptInfo.getType())
        appInfo.setStartParams(startAppletDecryptInfo.getStartParams())
        appInfo.setCryptInfo(startAppletDecryptInfo.getMopQrCodeSign())
        appInfo.setFromManager(startAppletDecryptInfo.isFromManager())
        appInfo.setFromAppId(fromAppId)
        appInfo.setFinStoreConfig(finStoreConfig)
        appInfo.setStartTime(startTime)
        appInfo.setSchemes(schemes)
        appInfo.setHideMiniProgramCloseButton(hideMiniProgramCloseButton)
        launchApplet(context, appInfo, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess)
    }

    /**
     * The only decrypt-info variant that also sets debug info from the decrypted data.
     */
    fun startAppletFromDecryptInfo(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean,
    ) {
        val appInfo = FinAppInfo()
        appInfo.setAppId(startAppletDecryptInfo.getAppId())
        appInfo.setCodeId(startAppletDecryptInfo.getCodeId())
        appInfo.setSequence(
            startAppletDecryptInfo.getSequence().orElse(-1).toInt()
        )
        appInfo.setAppType(startAppletDecryptInfo.getType())
        appInfo.setStartParams(startAppletDecryptInfo.getStartParams())
        appInfo.setDebugInfo(startAppletDecryptInfo.getDebugInfo())
        appInfo.setCryptInfo(startAppletDecryptInfo.getMopQrCodeSign())
        appInfo.setFromManager(startAppletDecryptInfo.isFromManager())
        appInfo.setFromAppId(fromAppId)

        appInfo.setFinStoreConfig(finStoreConfig)
        appInfo.setStartTime(startTime)
        appInfo.setSchemes(schemes)
        appInfo.setHideMiniProgramCloseButton(hideMiniProgramCloseButton)
        launchApplet(context, appInfo, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess)
    }

    
    /**
     * Builds FinAppInfo from explicit arguments rather than decrypted info. A null sequence
     * becomes -1, and no code id or debug info is set.
     */
    fun startAppletById(
        context: Context,
        appId: String,
        appType: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isFromManager: Boolean,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        schemes: Array<String>?,
        hideMiniProgramCloseButton: Boolean,
    ) {
        val appInfo = FinAppInfo()
        appInfo.setAppId(appId)
        appInfo.setSequence(sequence ?: -1)
        appInfo.setAppType(appType)
        appInfo.setStartParams(startParams)
        appInfo.setCryptInfo(mopQrCodeSign)
        appInfo.setFromAppId(fromAppId)
        appInfo.setFinStoreConfig(finStoreConfig)
        // Gray version configs are looked up by appId from DalnoDexManager; only this launch path
        // sets them.
        appInfo.setGrayAppletVersionConfigs(
            DalnoDexManager.listVersionConfigs(appId)
        )
        appInfo.setStartTime(startTime)
        appInfo.setFromManager(isFromManager)
        appInfo.setSchemes(schemes)
        appInfo.setHideMiniProgramCloseButton(hideMiniProgramCloseButton)
        launchApplet(context, appInfo, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess)
    }

    /**
     * Sends an API name and an optional parameter string to the applet process once the connection
     * is up. apiCallback may be null.
     */
    fun callInAppletProcess(
        finAppProcess: app.bridge.FinAppProcess,
        name: String,
        param: String?,
        apiCallback: PerformanceCallback.ApiCallback?
    ) {
        queueAidlCall("callInAppletProcess") {
            service?.callInAppletProcess(finAppProcess, name, param, apiCallback)
        }
    }

    fun getPerformanceList(finAppProcess: app.bridge.FinAppProcess, callback: PerformanceCallback) {
        queueAidlCall("getPerformanceList") {
            service?.getPerformanceList(finAppProcess, callback)
        }
    }

    fun tracePerformanceEvent(finAppProcess: app.bridge.FinAppProcess, event: String, params: String) {
        queueAidlCall("tracePerformanceEvent") {
            service?.tracePerformanceEvent(finAppProcess, event, params)
        }
    }

    /**
     * Differs from subscribeWebCallback only in the service method it queues.
     */
    fun subscribeServiceCallback(
        finAppProcess: app.bridge.FinAppProcess,
        subscribeHandler: String?,
        appId: String?,
        webViewId: Int,
        apiCallback: PerformanceCallback.ApiCallback
    ) {
        queueAidlCall("serviceSubscribeCallbackHandler") {
            service?.serviceSubscribeCallbackHandler(finAppProcess, subscribeHandler, appId, webViewId, apiCallback)
        }
    }

    fun subscribeWebCallback(
        finAppProcess: app.bridge.FinAppProcess,
        subscribeHandler: String?,
        appId: String?,
        webViewId: Int,
        apiCallback: PerformanceCallback.ApiCallback
    ) {
        queueAidlCall("webSubscribeCallbackHandler") {
            service?.webSubscribeCallbackHandler(finAppProcess, subscribeHandler, appId, webViewId, apiCallback)
        }
    }


    /**
     * Not queued: if the service is missing or unbound, or the process is not registered, the
     * notification is dropped rather than deferred.
     */
    fun notifyAppletActive(appId: String) {
        service ?: return

        if (!isServiceBound) {
            return
        }


        val process = FinAppProcessPool.getFinAppProcess(appId)

        if (process != null) {
            service?.notifyAppletActive(process)
        }
    }

    /**
     * Deferred like the other wrappers, with isFullScreen and bitmapCallback passed to the
     * service.
     */
    fun capturePicture(
        finAppProcess: app.bridge.FinAppProcess,
        isFullScreen: Boolean,
        bitmapCallback: CaptureCallbackHolder.BitmapCallback2
    ) {
        queueAidlCall("capturePicture") {
            service?.capturePicture(finAppProcess, isFullScreen, bitmapCallback)
        }
    }
}
