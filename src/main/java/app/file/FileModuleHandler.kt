package app.file

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import app.util.FileUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.io.File

/** The file calls of a web page's JSSDK: openDocument shows an applet file in another app. */
class FileModuleHandler(
    private val activity: FinAppHomeActivity,
    api: BaseApi,
    private val apiListener: ApiListener
) {

    /** param: filePath (finfile:// or applet path), fileType (extension; else the path's). */
    fun openDocument(param: JSONObject, callback: ICallback) {
        val file = File(apiListener.appConfig.getLocalFileAbsolutePath(activity, param.optString("filePath")))
        if (!file.isFile) {
            callback.onFail(apiFail(OPEN_DOCUMENT, "file not found"))
            return
        }
        val type = param.optString("fileType").ifEmpty { FileUtil.getFileExtension(file.path).removePrefix(".") }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileUtil.getFileProviderUri(activity, file),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.lowercase()) ?: "*/*"
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
            callback.onSuccess(null)
        } catch (e: ActivityNotFoundException) {
            callback.onFail(apiFail(OPEN_DOCUMENT, "no app can open $type"))
        }
    }

    private companion object {
        const val OPEN_DOCUMENT = "openDocument"
    }
}
