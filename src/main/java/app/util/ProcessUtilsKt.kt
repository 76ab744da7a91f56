/*
 * Helpers that identify the current process by name or check whether a pid is running. On Android
 * P and later, both name lookups use Application.getProcessName. On earlier versions, one lookup
 * searches the running app processes for the current pid, and the other reads the name through
 * reflection on ActivityThread. The FinApp and main-process checks both compare the name returned
 * by getProcessName.
 */
package app.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

fun getProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        getProcessNameByPid(context, Process.myPid())
    }
}

fun getProcessNameByPid(context: Context, pid: Int): String? {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Returns null when the service is unavailable or no running process has that pid.
    return am?.runningAppProcesses?.find { it.pid == pid }?.processName
}

// 通过反射从 ActivityThread 读取进程名，失败时返回空字符串
private fun getActivityThreadName(context: Context): String {
    var processName = ""
    try {
        val application = context.applicationContext as Application
        val loadedApkField = application.javaClass.getField("mLoadedApk")
        loadedApkField.isAccessible = true
        val loadedApk = loadedApkField[application]
        val activityThreadField = loadedApk.javaClass.getDeclaredField("mActivityThread")
        activityThreadField.isAccessible = true
        val activityThread = activityThreadField[loadedApk]
        val getProcessNameMethod = activityThread.javaClass.getDeclaredMethod("getProcessName")
        getProcessNameMethod.isAccessible = true
        processName = getProcessNameMethod.invoke(activityThread) as String
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return processName
}
/**
 * Matches names containing a part such as ":FinApp2"; ":FinApp5" does not match.
 */
private val processNamePattern = Regex(":FinApp[0-4]")

fun hasProcessWithPid(context: Context, pid: Int): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // True only when a running app process reported by ActivityManager has this pid.
    return am?.runningAppProcesses?.find { it.pid == pid } != null
}

fun getCurrentProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        // 反射
        getActivityThreadName(context)
    }
}

fun isFinAppProcess(context: Context): Boolean {
    val processName = getProcessName(context)
    return processName != null && processNamePattern.containsMatchIn(processName)
}

fun isMainProcess(context: Context): Boolean {
    // True only when the process name equals the package name exactly, so "pkg:FinApp1" gives
    // false.
    return getProcessName(context) == context.packageName
}
