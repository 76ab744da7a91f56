/*
 * Asks the configured API server to shorten a link and reports the outcome on the main thread.
 * requestShortLink signs a ShortLinkReq with the store config's secret and crypt type. It posts
 * the request as JSON with the common headers through the app context's HTTP client. The pending
 * call is held in a shared list until OkHttp calls back. Both outcomes are posted through the main
 * handler, so callers may touch UI from their callbacks.
 */
package com.syvonix.lib.applet.modules.short_link

import app.display.addCommonHeaders
import app.util.MainThread
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

class ShortLinkManager private constructor() {
    companion object {
        private const val API_PATH_REQUEST_SHORT_LINK = "open-api/app/short-chain/generate"
        @JvmStatic
        val instance: ShortLinkManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ShortLinkManager()
        }
    }

    /**
     * This is a Vector because calls are added on the caller's thread and removed on OkHttp's
     * callback threads.
     */
    private val requests = Vector<Call>()

    fun requestShortLink(
        originLink: String,
        appContext: FinAppContext,
        onResponse: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val config = appContext.finAppInfo.finStoreConfig
        val req = ShortLinkReq(originLink)
        // Signing must happen before serialization, since the sign field is part of the JSON body.
        req.generateSign(config.sdkSecret, config.cryptType)
        val url = "${config.apiServer}/api/v1/mop/${API_PATH_REQUEST_SHORT_LINK}"
        // Request body is the signed request as JSON
        val okHttpRequest: Request =
            Request.Builder().url(url).addCommonHeaders(config.sdkKey, config.fingerprint, config.cryptType)
                .post(
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        gSon.toJson(req)
                    )
                )
                .build()
        val request = appContext.okHttpUtil.newCall(okHttpRequest)
        requests.add(request)
        request.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                MainThread.getMainHandler2().post {
                    onFailure(e.localizedMessage ?: "error")
                }
                requests.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                requests.remove(call)
                try {
                    // An empty or missing body makes JSONObject throw, and the catch below turns
                    // that into onFailure. A missing data object or sUrl field yields an empty
                    // link, which also ends in onFailure.
                    val data = JSONObject(response.body()?.string() ?: "").optJSONObject("data")
                    var shortLink = data?.optString("sUrl") ?: ""
                    if (shortLink.isNotEmpty()) {
                        // The returned path is appended to apiServer with no separator added.
                        shortLink = config.apiServer + shortLink
                    }
                    MainThread.getMainHandler2().post {
                        if (shortLink.isEmpty()) {
                            onFailure("error")
                        } else {
                            onResponse.invoke(shortLink)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    MainThread.getMainHandler2().post {
                        onFailure(e.localizedMessage ?: "error")
                    }
                }
            }
        })
    }

}
