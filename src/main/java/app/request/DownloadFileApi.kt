/*
 * Routes the single "downloadFile" event to a DownloadTask and exposes abort by task id and
 * cancel-all on destroy; any other event fails at once through callback.onFail().
 */
package app.request

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class DownloadFileApi(
    context: Context?,
    apiListener: ApiListener
) : BaseApi(context) {

    /**
     * Built at construction, so a null context throws here rather than at the first download.
     */
    private val downloadTask = DownloadTask(context!!, apiListener)

    companion object {
    }

    private fun doDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadTask.download(event, param, callback)
    }

    fun abort(taskId: String) {
        downloadTask.cancel(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf("downloadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                doDownload(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * Cancels every in-flight download when the API is torn down.
     */
    override fun onDestroy() {
        downloadTask.cancelAll()
    }

}
