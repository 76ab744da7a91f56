package app.page

import android.content.Context
import android.webkit.URLUtil
import android.webkit.ValueCallback
import app.display.FileUtils
import app.display.StringUtils
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class ServiceImageBridge(
        private val appConfig: AppConfig,
        private val pageCore: PageCore,
        private val eventListener: OnEventListener
) {

    /**
     * Resolved lazily from the page core's view context.
     */
    private val context: Context by lazy {
        pageCore.context
    }

    /**
     * Each path ends in exactly one sendImageData call; a network load answers later, from the
     * loader callback.
     */
    @Suppress("unused")
    fun loadImage(callbackId: String?, data: String?) {
        // Always builds a data URL, so missing parts show up as null. Example: src a.png with type
        // png and no data yields data:image/png;base64,null.
        fun sendImageData(src: String? = null, type: String? = null, base64: String? = null) {
            val jsonData = JSONObject().put("src", src).put("data", "data:image/${type};base64,$base64")
            pageCore.invokeCallback(callbackId, jsonData.toString())
        }

        // Blank data answers with no src and a null data URL.
        if (data.isNullOrBlank()) {
            sendImageData()
            return
        }

        try {
            val requestData = JSONObject(data)
            val src = requestData.optString("src")

            if (src.isNullOrBlank()) {
                sendImageData(src)
                return
            }

            val type = StringUtils.fileExt(src)

            if (URLUtil.isNetworkUrl(src)) {
                ImageLoader.get(context).load(src, object : FileCallback {

                    override fun onLoadSuccess(r: File) {
                        sendImageData(src, type, FileUtils.toBase64(r))
                    }

                    override fun onLoadFailure() {
                        sendImageData(src, type)
                    }

                })
            } else if (src.startsWith("finfile://")) {
                sendImageData(src, type, FileUtils.toBase64(File(appConfig.getFinFileAbsolutePath(context, src))))
            } else {
                // The leading slash is dropped so the source resolves relative to the source
                // directory. A source that escapes that directory gets no data.
                val localFile = resolveInside(appConfig.getMiniAppSourcePath(context), src.removePrefix("/"))
                if (localFile == null) {
                    sendImageData(src, type)
                    return
                }
                sendImageData(src, type, FileUtils.toBase64(localFile))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            sendImageData()
        }
    }

    /**
     * Compares canonical paths, so .. and links are resolved first. It accepts the base itself or
     * anything under it, and returns null on an IOException. The separator suffix keeps /a/bc from
     * matching base /a/b. Example: base /data/src with ../x.png resolves to /data/x.png and is
     * rejected.
     */
    private fun resolveInside(basePath: String, relative: String): File? {
        return try {
            val base = File(basePath).canonicalFile
            val file = File(basePath, relative).canonicalFile
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (file.path == base.path || file.path.startsWith(prefix)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Both methods pass their arguments straight to the listener.
     */
    @Suppress("unused")
    fun notifyServiceSubscribe(event: String?, params: String?, webViewId: Int) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId)
    }

    @Suppress("unused")
    fun loadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        eventListener.notifyServiceLoadPackageJs(packages, valueCallback)
    }

}
