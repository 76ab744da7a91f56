// Stand-in for the vendor's log library (com.syvonix.xlog), which no registry serves: it logs
// through android.util.Log and keeps no files.
package com.syvonix.xlog

import android.content.Context
import android.util.Log

object XLog {

    private var appId: String? = null
    private var logDir: String? = null
    private var level = Log.INFO
    private var maxAliveSec = 0L

    @JvmStatic
    fun getInstance(): XLog = this

    fun init(context: Context, appId: String?, logDir: String?) {
        this.appId = appId
        this.logDir = logDir
    }

    fun setLogLevel(level: Int) {
        this.level = level
    }

    fun setMaxAliveSec(maxAliveSec: Long) {
        this.maxAliveSec = maxAliveSec
    }

    @JvmStatic
    fun logJs(appId: String?, js: String?) = print(Log.DEBUG, "JS-$appId", js)

    @JvmStatic
    fun logBridge(appId: String?, type: String?, event: String?, params: String?) =
        print(Log.DEBUG, "Bridge-$appId", "$type $event $params")

    internal fun print(priority: Int, tag: String?, msg: String?) {
        if (priority >= level) {
            Log.println(priority, tag ?: "XLog", msg ?: "")
        }
    }
}
