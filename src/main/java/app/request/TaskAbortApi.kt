/*
 * Cancels a running request, download or upload by task id, picking the target API from the "type"
 * parameter.
 */
package app.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class TaskAbortApi(
    context: Context,
    private val requestApi: RequestApi?,
    private val downloadApi: DownloadFileApi?,
    private val uploadApi: UploadFileApi?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
         // type defaults to "request"; an empty taskId, an unknown type or a null target API
         // leaves every task untouched.
         var type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        if (!taskId.isNullOrEmpty() && type != null) {
            when(type){
                "request"->{
                    requestApi?.abort(taskId)
                }
                "downloadFile"->{
                    downloadApi?.abort(taskId)
                }
                "uploadFile"->{
                    // Uploads are cancelled through cancelTask rather than abort.
                    uploadApi?.cancelTask(taskId)
                }
            }
        }
    }

}
