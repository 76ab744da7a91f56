/*
 * Keeps a registry of mini-app processes keyed by appId, picks Home activity class names for
 * launches, and closes tasks or kills processes when apps are replaced or shut down. Apps in their
 * own process are tracked by pid and task id. Apps in the main process are also tracked through
 * weak references to their activities in a second map. Lookups by appId or codeId drop entries
 * whose pid no longer exists. syncFinAppProcesses seeds the round-robin counter from the processes
 * actually running, and addFinAppProcess evicts or kills whatever a new registration supersedes.
 */
package app.bridge

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import app.util.hasProcessWithPid
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PreLaunchService
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object FinAppProcessPool {

    /**
     * Round-robin counter for slots outside the main process. syncFinAppProcesses sets it to the
     * number of running processes whose names pass isFinAppProcessName, and pickProcessId advances
     * it once per pick.
     */
    @Volatile
    private var runningCount: Int = 0

    /**
     * Registry keyed by appId. Registering under an appId replaces the previous process for that
     * appId, so it holds at most one entry per appId.
     */
    private val finAppProcessMap = ConcurrentHashMap<String, FinAppProcess>()

    /**
     * Written by addFinAppProcess and setCurrentAppId; nothing here clears it.
     */
    private var currentAppId: String? = null

    /**
     * Activities of apps running in the main process, keyed by appId. Weak references let a
     * finished activity be collected while its entry still exists, so readers must handle get()
     * returning null.
     */
    private val mainMiniAppMap = mutableMapOf<String, WeakReference<Activity>>()

    /**
     * Each call outside the main process advances runningCount, so two calls with the same
     * arguments can return different names.
     */
    fun getHomeActivityName(miniAppProcessIndex: Int, isMainProcess: Boolean): String {
        val miniAppProcessId = pickProcessId(miniAppProcessIndex, isMainProcess)
        return buildHomeActivityName(miniAppProcessId, miniAppProcessIndex, isMainProcess)
    }

    /**
     * Does nothing when no Application is available. Any Throwable is swallowed, including one
     * from the serviceClasses lookup or from startService.
     */
    private fun startPreLaunchService(index: Int) {
        try {
            val app = FinAppClient.getApplication()
            if (app != null) {
                val service = Intent(
                    app,
                    PreLaunchService.serviceClasses[index]
                )
                app.startService(service)
                Log.d("PreLaunchService", "launch PreLaunchService$index")
            }
        } catch (e: Throwable) {
        }
    }

    // 挑选进程 id
    private fun pickProcessId(miniAppProcessIndex: Int, isMainProcess: Boolean): Int {
        // Candidate slots for the main process; the smallest free one wins.
        val tmp = mutableListOf(0, 1, 2, 3, 4)
        return if (isMainProcess) {
            // 主进程中已占用的序号取自各 Activity 类名的最后一位数字
            val activityIds = mainMiniAppMap.values.mapNotNull {
                it.get()?.javaClass?.name?.lastOrNull()?.toString()?.toInt()
            }.toMutableList()
            val id = tmp.first { it !in activityIds }
            Log.e("FinAppProcessPool", "activityIds:$activityIds id$id")
             id
        } else {
            (runningCount++) % miniAppProcessIndex
        }
    }

    // 按进程序号拼出 Home Activity 类名，序号越界时回绕（主进程）或重新挑选
    fun buildHomeActivityName(miniAppProcessId: Int, miniAppProcessIndex: Int, isMainProcess: Boolean): String {
        return if (isMainProcess) {
            // An id below the limit is kept. When every slot below the limit is occupied, the id
            // wraps back into the allowed range, since picking again would read the same
            // mainMiniAppMap and yield the same id.
            FinAppHomeActivity::class.java.name + "\$MainHome" + (miniAppProcessId % miniAppProcessIndex)
        } else {
            // Slots below the limit map directly to AppHome plus the slot number, e.g. slot 2 with
            // a limit of 5 gives AppHome2; any other slot asks for a fresh pick, which advances
            // runningCount again.
            if (miniAppProcessId < miniAppProcessIndex) {
                FinAppHomeActivity::class.java.name + "\$AppHome" + miniAppProcessId
            } else {
                getHomeActivityName(miniAppProcessIndex, isMainProcess)
            }
        }
    }

    // 同步进程管理器
    fun syncFinAppProcesses(application: Application) {
        // 关闭 id 为 -1 的 Task
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Each task's info is read in its own try, so one failing task does not stop the scan.
        // Tasks are collected first and finished only after the scan ends.
        try {
            val recentTasks = am.appTasks
            val taskList = ArrayList<ActivityManager.AppTask>()
            for (task in recentTasks) {
                try {
                    if (task.taskInfo.id == -1) {
                        taskList.add(task)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "syncFinAppProcesses", e)
                }
            }
            for (item in taskList) {
                item.finishAndRemoveTask()
            }
        } catch (e: Exception) {
            Log.e(TAG, "syncFinAppProcesses", e)
        }

        // Resets the counter to the processes running right now, so the round robin restarts from
        // the live count rather than the count since startup.
        val processes = am.runningAppProcesses
        if (processes != null) {
            val infoList = ArrayList<ActivityManager.RunningAppProcessInfo>()
            for (info in processes) {
                if (FinAppProcess.isFinAppProcessName(info.processName)) {
                    infoList.add(info)
                }
            }
            runningCount = infoList.size
        }
    }

    // 添加小程序进程
    fun addFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "addFinAppProcess : $finAppProcess")

        val appId = finAppProcess.appId
        this.currentAppId = appId
        // A pid can host only one app outside the main process, so any entry under another appId
        // that names the same pid is dropped first.
        if (!finAppProcess.isSingleProcess) {
            finAppProcessMap.entries.removeAll { (_, value) -> value.processId == finAppProcess.processId }
        }

        finAppProcessMap.run {
            val oldProcess = get(appId)
            if (oldProcess != null) {
                // The old process is closed only when it is a different, separate process;
                // re-registering the same pid just overwrites the entry.
                if (oldProcess.processId != finAppProcess.processId && !oldProcess.isSingleProcess) {
                    finishProcessTask(oldProcess)
                    Process.killProcess(oldProcess.processId)
                }
            }
            put(appId, finAppProcess)
        }

        FinAppAIDLRouter.onFinAppProcessAvailable(finAppProcess)
        if (!finAppProcess.isSingleProcess) {
            val config = FinAppClient.finAppConfig
            if (config != null && config.isEnablePreNewProcess) {
                // Example: runningCount 6 and maxRunningApplet 5 start service 1. When the config
                // or its limit is missing, 5 is used.
                startPreLaunchService(runningCount % (FinAppClient.finAppConfig?.maxRunningApplet ?: 5))
            }
        }
    }

    // 更新小程序进程信息
    fun updateFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "updateFinAppProcess : $finAppProcess")

        // Overwrites the entry without the pid cleanup or process killing done by
        // addFinAppProcess.
        finAppProcessMap[finAppProcess.appId] = finAppProcess
    }

    // 获取小程序进程
    fun getFinAppProcess(appId: String): FinAppProcess? {
        FinAppTrace.d(TAG, "getFinAppProcess appId :$appId, $finAppProcessMap")

        var finAppProcess: FinAppProcess? = null
        val value = finAppProcessMap[appId]
        // When no Application is available, null is returned and the entry is kept. When
        // hasProcessWithPid reports no such pid, the entry is removed and null is returned.
        if (value != null) {
            val app = FinAppClient.getApplication()
            if (app != null) {
                if (hasProcessWithPid(app, value.processId)) {
                    finAppProcess = value
                } else {
                    FinAppTrace.d(TAG, "getFinAppProcess :$value is not exist")
                    finAppProcessMap.remove(appId)
                }
            }
        }
        return finAppProcess
    }

    // 获取所有的小程序进程信息
    fun getAllFinAppProcesses(): MutableList<FinAppProcess> {
        // Returns a copy, so changing the list leaves the registry unchanged.
        val list = ArrayList<FinAppProcess>(finAppProcessMap.size)
        for ((_, value) in finAppProcessMap) {
            list.add(value)
        }
        return list
    }

    fun getCurrentAppId(): String? {
        return currentAppId
    }

    fun setCurrentAppId(currentAppId: String) {
        this.currentAppId = currentAppId
        FinAppTrace.d(TAG, "setCurrentAppId : $currentAppId")
    }

    fun getFinAppProcessByCodeId(codeId: String): FinAppProcess? {
        FinAppTrace.d(TAG, "getFinAppProcessByCodeId codeId :$codeId, $finAppProcessMap")

        val app = FinAppClient.getApplication() ?: return null

        // Stops at the first entry with this codeId: a live one is returned, a dead one is removed
        // through the iterator and null is returned.
        val itr = finAppProcessMap.entries.iterator()
        while (itr.hasNext()) {
            val (_, value) = itr.next()
            if (value.codeId == codeId) {
                if (hasProcessWithPid(app, value.processId)) {
                    return value
                } else {
                    FinAppTrace.d(TAG, "getFinAppProcessByCodeId :$value is not exist")
                    itr.remove()
                    return null
                }
            }
        }
        return null
    }

    // 关闭小程序进程对应的 Task
    private fun finishProcessTask(process: FinAppProcess) {
        // A main-process app is closed by finishing its activity. A separate-process app loses its
        // whole task unless it is single-task, in which case nothing is closed here.
        if (process.isSingleProcess) {
            val mainActivity = mainMiniAppMap[process.appId]
            mainActivity?.get()?.finish()
            mainMiniAppMap.remove(process.appId)
        } else {
            if (!process.isSingleTask) {
                val app = FinAppClient.getApplication()
                if (app != null) {
                    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    try {
                        var taskToFinish: ActivityManager.AppTask? = null
                        val recentTasks = am.appTasks
                        for (recentTask in recentTasks) {
                            try {
                                // Reading taskInfo can throw for a task that is going away; that
                                // task is logged and skipped.
                                if (process.taskId == recentTask.taskInfo.id) {
                                    taskToFinish = recentTask
                                    break
                                }
                            } catch (e: Exception) {
                                Log.e(
                                    TAG,
                                    "finishAndRemoveTask " + process.appId + ", " + e.localizedMessage
                                )
                            }
                        }
                        taskToFinish?.finishAndRemoveTask()
                    } catch (e: Exception) {
                        Log.e(TAG, "finishAndRemoveTask " + process.appId + ", " + e.localizedMessage)
                    }
                }
            }
        }
    }

    // 结束某个小程序
    fun finishAppProcess(appId: String) {
        // Goes through getFinAppProcess, so a dead process is pruned and left alone. For a live
        // one only the task or activity is closed: the entry stays and no process is killed.
        val process = getFinAppProcess(appId)
        if (process != null) {
            finishProcessTask(process)
        }
    }

    fun getFinAppProcessByActivityName(activityName: String): FinAppProcess? {
        FinAppTrace.d(
            TAG,
            "getFinAppProcessByActivityName className :$activityName, $finAppProcessMap"
        )
        // Substring match over the map's iteration order, which ConcurrentHashMap leaves
        // unspecified, so with several matches any one may be returned.
        for ((_, value) in finAppProcessMap) {
            if (value.activityName.contains(activityName)) {
                return value
            }
        }
        return null
    }

    fun getAppTaskByActivityName(context: Context, activityName: String): ActivityManager.AppTask? {
        FinAppTrace.d(
            TAG,
            "getAppTaskByActivityName activityName :$activityName, $finAppProcessMap"
        )
        var finAppProcess: FinAppProcess? = null
        for ((_, value) in finAppProcessMap) {
            if (value.activityName.contains(activityName)) {
                finAppProcess = value
                break
            }
        }

        if (finAppProcess == null) {
            return null
        }

        // The task is matched by the stored taskId. Any failure is printed and yields null, the
        // same result as no match.
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appTasks = am.appTasks
            for (appTask in appTasks) {
                if (appTask.taskInfo.id == finAppProcess.taskId) {
                    return appTask
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // 添加小程序主 Activity
    fun putMainActivity(appId: String, activity: Activity) {
        // Replaces any earlier activity stored for this appId.
        mainMiniAppMap[appId] = WeakReference(activity)
    }

    fun removeFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "removeFinAppProcess : $finAppProcess")
        // Only this very process's entry (and its main-process activity): a newer process
        // registered under the appId stays.
        if (finAppProcessMap.remove(finAppProcess.appId, finAppProcess)) {
            mainMiniAppMap.remove(finAppProcess.appId)
        }
    }

    fun unregisterFinAppProcess(finAppProcess: FinAppProcess) {
        // Removes whatever is registered under the appId, whichever process it is, and leaves
        // mainMiniAppMap untouched.
        finAppProcessMap.remove(finAppProcess.appId)
    }

    /**
     * 将 appId 下登记的进程信息改登记到 newAppId 下
     *
     * @param appId    需要被替换掉的
     * @param newAppId 新的
     */
    fun replaceAppId(appId: String, newAppId: String) {

        if (appId.isBlank()) {
            return
        }

        if (newAppId.isBlank()) {
            return
        }

        if (newAppId == appId) {
            return
        }

        // The copy is stored under newAppId before the old key is removed, so the process is never
        // missing from the registry. Any entry already under newAppId is overwritten.
        // mainMiniAppMap and currentAppId keep the old appId.
        finAppProcessMap[appId]?.let {finAppProcess ->
            finAppProcessMap[newAppId] = FinAppProcess(
                finAppProcess.processId,
                finAppProcess.taskId,
                finAppProcess.activityName,
                finAppProcess.codeId,
                newAppId,
                finAppProcess.appType,
                finAppProcess.appVersion,
                finAppProcess.appMd5,
                finAppProcess.finStoreName,
                finAppProcess.frameworkVersion,
                finAppProcess.isSingleTask,
                finAppProcess.isSingleProcess
            )
            finAppProcessMap.remove(appId)
        }
    }

    fun killFinAppProcess(appId: String) {
        // Dead processes are pruned by getFinAppProcess and end the call here.
        val process = getFinAppProcess(appId) ?: return
        finAppProcessMap.run {
            if (process.isSingleProcess) {
                val mainActivity = mainMiniAppMap[appId]
                mainActivity?.get()?.finish()
                mainMiniAppMap.remove(appId)
            } else {
                finishProcessTask(process)
                Process.killProcess(process.processId)
            }
            // The entry is removed in both branches; the main process is never killed, only its
            // activity finished.
            remove(process.appId)
        }
    }

    /**
     * 关闭所有打开的小程序
     */
    fun killAllFinAppProcesses() {
        val app = FinAppClient.getApplication()
        if (app != null) {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Works on a snapshot so that registry changes during the task scan do not affect it.
            val processInfos = ArrayList<FinAppProcess>(finAppProcessMap.size)
            for (entry in finAppProcessMap) {
                processInfos.add(entry.value)
            }
            try {
                val recentTasks = am.appTasks
                for (recentTask in recentTasks) {
                    try {
                        val tmp = ArrayList<FinAppProcess>()
                        for (processInfo in processInfos) {
                            if (processInfo.taskId == recentTask.taskInfo.id) {
                                tmp.add(processInfo)
                            }
                        }
                        // A task is finished only when it hosts registered processes and none of
                        // them is single-task or runs in the main process. Tasks with no
                        // registered process are left alone.
                        if (tmp.isNotEmpty()) {
                            val p = tmp.firstOrNull { it.isSingleTask || it.isSingleProcess }
                            if (p == null) {
                                recentTask.finishAndRemoveTask()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "killAllFinAppProcesses", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "killAllFinAppProcesses", e)
            }

            // Every running process whose name passes isFinAppProcessName is killed, whether it is
            // registered or not.
            val processes = am.runningAppProcesses
            if (processes != null) {
                for (info in processes) {
                    if (FinAppProcess.isFinAppProcessName(info.processName)) {
                        Process.killProcess(info.pid)
                    }
                }
            }
            finAppProcessMap.clear()
            for ((_, mainActivity) in mainMiniAppMap) {
                mainActivity.get()?.finish()
            }
            mainMiniAppMap.clear()
        }
    }

    // 移除主 Activity
    fun removeMainActivity(appId: String, activity: Activity) {
        val value = mainMiniAppMap[appId]
        // Removes the entries only when the stored reference still points to this very activity,
        // so an older activity being destroyed cannot remove a newer registration. A collected
        // reference yields null and never matches.
        if (activity == value?.get()) {
            mainMiniAppMap.remove(appId)
            finAppProcessMap.remove(appId)
        }
    }

    private val TAG = "FinAppProcessPool"
}
