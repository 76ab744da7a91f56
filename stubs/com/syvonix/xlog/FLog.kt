// Stand-in for the vendor's log library (com.syvonix.xlog), which no registry serves: it logs
// through android.util.Log, at the level XLog is set to.
package com.syvonix.xlog

import android.util.Log

object FLog {

    @JvmStatic
    fun d(tag: String?, msg: String?) = XLog.getInstance().print(Log.DEBUG, tag, msg)

    @JvmStatic
    fun i(tag: String?, msg: String?) = XLog.getInstance().print(Log.INFO, tag, msg)

    @JvmStatic
    fun e(tag: String?, msg: String?) = XLog.getInstance().print(Log.ERROR, tag, msg)
}
