/*
 * Serves two events that fetch, for the configured user, either the applet list or one applet's
 * version list from the store server. Both methods build a request whose extras carry apiServer
 * and userId, sign it with the store's sdkSecret, post it as JSON to a path under apiServer, and
 * track the OkHttp call in activeCalls until its callback ends. Replies reach the ICallback
 * through HANDLER, wrapped as an object with a data key. onDestroy cancels any calls still
 * tracked.
 */
package app.api

import android.content.Context
import app.display.JsonUtils
import app.display.addCommonHeaders
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Vector

class ManageAppletApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    /**
     * Vector is synchronized, which matters because calls are added on the invoking thread and
     * removed from OkHttp callback threads.
     */
    private val activeCalls = Vector<Call>()

    override fun apis(): Array<String> {
        return arrayOf(
            "manageAppletGetList",
            "manageAppletGetVersions"
        )
    }

    /**
     * Events not listed in apis() are ignored, and their callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                getAppletList(param, callback)
            }
            "manageAppletGetVersions" -> {
                getAppletVersions(param, callback)
            }
        }
    }

    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            ManageAppletApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", "manageAppletGetVersions", param)
        )

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig

        val appId = param.optString("appId")
        val userId = finAppConfig.userId
        // Without a user id no request is sent, and onFail runs at once on the calling thread
        // rather than through HANDLER.
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val extras = mutableListOf<AppletInfoReqExt>()
        val apiServer = finStoreConfig.apiServer
        extras.add(AppletInfoReqExt("apiServer", apiServer))
        extras.add(AppletInfoReqExt("userId", userId))

        val req = GetAppletVersionListReq(
            appId, extras
        )
        // Signing happens before gSon serializes req below, so any signature that req holds is
        // part of the body.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/ver-list"
        val builder = Request.Builder().url(url)
        val body = gSon.toJson(req)

        // Headers use sdkKey, fingerprint and cryptType from the same store config that the
        // request was signed with.
        val request = builder.addCommonHeaders(
            finStoreConfig.sdkKey, finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        )
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), body
                )
            )
            .build()

        val okHttpUtil = appContext.okHttpUtil
        val call = okHttpUtil.newCall(request)
        // Tracked before enqueue, so onDestroy can cancel the call even when no reply has arrived
        // yet.
        activeCalls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Posted so the caller hears back through HANDLER and not on an OkHttp worker
                // thread.
                HANDLER.post {
                    callback.onFail()
                }
                activeCalls.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                // The HTTP status is not checked, so any body that parses as a JSON object is
                // passed on as data. A missing body becomes an empty string, which fails to parse
                // like a non-object body does; the exception is swallowed, and result stays an
                // empty object for the JsonUtils.isEmpty check below.
                try {
                    val dataStr = response.body()?.string() ?: ""
                    val data = JSONObject(dataStr)
                    result.put("data", data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                HANDLER.post {
                    if (JsonUtils.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                activeCalls.remove(call)
            }
        })
    }

    /**
     * Same flow as getAppletVersions, but the request names the applet now running
     * (finAppInfo.appId) rather than an appId taken from param, and fails early when that id is
     * null or empty.
     */
    private fun getAppletList(param: JSONObject?, callback: ICallback) {
        FinAppTrace.d(
            ManageAppletApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", "manageAppletGetList", param ?: "")
        )

        val finAppInfo = appContext.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig

        val miniAppIdWithSequence = finAppInfo.appId
        if (miniAppIdWithSequence.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val extras = mutableListOf<AppletInfoReqExt>()
        extras.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        extras.add(AppletInfoReqExt("userId", userId))

        val req = GetUserManageAppletListReq(
            miniAppIdWithSequence, extras
        )
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        val url = finStoreConfig.apiServer + "/api/v1/mop/runtime/manage/app-list"
        val builder = Request.Builder().url(url)
        val body = gSon.toJson(req)

        val request = builder.addCommonHeaders(
            finStoreConfig.sdkKey, finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        )
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), body
                )
            )
            .build()

        val okHttpUtil = appContext.okHttpUtil
        val call = okHttpUtil.newCall(request)
        activeCalls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail()
                }
                activeCalls.remove(call)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = JSONObject()
                try {
                    val dataStr = response.body()?.string() ?: ""
                    val data = JSONObject(dataStr)
                    result.put("data", data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                HANDLER.post {
                    if (JsonUtils.isEmpty(result)) {
                        callback.onFail()
                    } else {
                        callback.onSuccess(result)
                    }
                }
                activeCalls.remove(call)
            }
        })
    }

    override fun onDestroy() {
        // Copied to an array first, because callbacks remove entries from activeCalls while this
        // loop runs. OkHttp reports a cancelled in-flight call through onFailure, which still
        // posts onFail.
        activeCalls.toTypedArray().forEach {
            it.cancel()
        }
        // Drops any calls whose callbacks have not yet removed themselves.
        activeCalls.clear()
    }
}
