// Stand-in for the vendor's log library (com.syvonix.xlog), which no registry serves.
package com.syvonix.xlog

object AppletDownloadLog {

    @JvmStatic
    fun onDownloadStart(appId: String?, url: String?) = NetworkLogger.logDownloadStart(appId, url)

    @JvmStatic
    fun onDownloadEnd(success: Boolean, appId: String?, url: String?, fileName: String?, error: String?) =
        NetworkLogger.logDownloadResult(success, appId, url, fileName, error)
}
