// Stand-in for the vendor's log library (com.syvonix.xlog), which no registry serves.
package com.syvonix.xlog

import android.util.Log

object XLogAutoKt {

    @JvmStatic
    fun logStateChange(owner: Any, appId: String?, from: Any?, to: Any?) =
        XLog.getInstance().print(
            Log.INFO, owner.javaClass.simpleName,
            "[$appId] state ${from?.javaClass?.simpleName} -> ${to?.javaClass?.simpleName}"
        )
}
