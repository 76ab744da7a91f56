// Stand-in for the vendor's log library (com.syvonix.xlog), which no registry serves: network
// calls and downloads are logged through android.util.Log.
package com.syvonix.xlog

import android.util.Log
import retrofit2.Call
import retrofit2.Response

object NetworkLogger {

    private const val TAG = "Network"

    @JvmStatic
    fun logCall(call: Call<*>, appId: String?) =
        XLog.getInstance().print(Log.INFO, TAG, "[$appId] ${call.request().method()} ${call.request().url()}")

    @JvmStatic
    fun logResponse(response: Response<*>, appId: String?, url: String?) =
        XLog.getInstance().print(Log.INFO, TAG, "[$appId] ${response.code()} $url")

    @JvmStatic
    fun logDownloadStart(appId: String?, url: String?) =
        XLog.getInstance().print(Log.INFO, TAG, "[$appId] download start $url")

    @JvmStatic
    fun logDownloadResult(success: Boolean, appId: String?, url: String?, fileName: String?, error: String?) =
        XLog.getInstance().print(
            if (success) Log.INFO else Log.ERROR, TAG,
            "[$appId] download ${if (success) "done" else "failed"} $url $fileName ${error.orEmpty()}"
        )
}
