/*
 * Carries out an applet's close and cross-applet navigation requests for a FinAppHomeActivity,
 * reaching the host process through invokeAidlServerApi. navigateToMiniProgram starts a target
 * from an info string, and navigateToApp builds start parameters from path and extraData and picks
 * a start call by whether an API server is set. navigateBack returns to the applet recorded in
 * fromAppId and then closes this one. Parameter checks fail through fail() before any remote call,
 * and a RemoteException inside a remote call is printed and turned into a failure. Gson is built
 * lazily on first use and kept for later calls.
 */
package app.api

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import app.bridge.PerformanceCallback
import app.display.JsonUtils
import app.util.MainThread
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class NavigateHandler(private val activity: FinAppHomeActivity, private val apiListener: ApiListener) {

    companion object {
        private const val TAG = "AppletNavigateModuleHandler"

        /**
         * A singleton function object serves as the lazy initializer, so each handler creates its
         * Gson only when a call first needs it.
         */
        private object GsonProvider : () -> Gson {
            override fun invoke(): Gson = Gson()
        }
    }

    private val appContext = apiListener.appContext

    private val gsonLazy = lazy(GsonProvider)

    private val gSon: Gson by gsonLazy

    /**
     * Only a non-OK result code is acted on, and it cancels the callback; RESULT_OK leaves the
     * callback unanswered here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
        }
    }

    fun close(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        // The applet is closed first, and 500 ms later on the main handler the host is asked to
        // finish the running applet with this appId. The callback succeeds at once, before that
        // delayed request runs.
        activity.closeApplet()
        MainThread.getMainHandler2().postDelayed({
            activity.invokeAidlServerApi(
                "finishRunningApplet"
            ) {
                try {
                    it.finishRunningApplet(appContext.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)
        callback.onSuccess(null)
    }

    fun navigateBack(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            TAG,
            String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param)
        )
        val fromAppId = appContext.finAppInfo.fromAppId
        // Without a non-blank fromAppId there is no applet to return to, so the call fails before
        // any remote request.
        if (fromAppId == null || fromAppId.isBlank()) {
            FinAppTrace.d(
                TAG,
                "navigateBackMiniProgram fromAppId is $fromAppId"
            )
            fail(callback, "not MiniProgram can navigate back")
            return
        }
        // If extraData is absent, it is sent as the text "{}". Any other value is sent as its
        // toString() form.
        val extraData = param.opt("extraData")
        apiListener.invokeAidlServerApi("navigateBackApp") { aidl ->
            try {
                aidl.navigateBack(
                    appContext.appId ?: "",
                    extraData?.toString() ?: "{}",
                    fromAppId
                )
                // fromAppId is cleared before success is reported and the applet is closed, so a
                // repeated navigateBack on the same info fails the blank check.
                appContext.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                activity.closeApplet()
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            TAG,
            String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param)
        )
        if (JsonUtils.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            fail(callback, "invalid appId")
            return
        }
        val myselfAppId = appContext.appId ?: ""
        // Starting this applet from itself is refused. A null own appId compares as an empty
        // string, which the empty check above already rules out.
        if (appId == myselfAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }
        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            fail(callback, "info is null")
            return
        }
        apiListener.invokeAidlServerApi("navigateToApp") { aidl ->
            try {
                // The target's single-task and single-process modes are taken from this
                // container's current settings.
                aidl.startAppletByDecryptInfo(
                    appId,
                    info,
                    activity.finAppletContainer.isSingleTask(),
                    activity.finAppletContainer.isSingleProcess()
                )
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

    fun navigateToApp(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            TAG,
            String.format(
                "invoke event:%s, param:%s",
                "navigateToMiniProgram",
                param
            )
        )
        if (JsonUtils.isEmpty(param)) {
            fail(callback, "param is null")
            return
        }
        val appId = param.optString("appId")
        if (appId.length == 0) {
            fail(callback, "invalid appId")
            return
        }
        val myselfAppId = appContext.appId ?: ""
        if (appId == myselfAppId) {
            fail(callback, "can not navigate to  myself")
            return
        }

        var path = param.optString("path")
        // optString turns a JSON null into the text "null", which is reset to an empty path here.
        if (path == "null") path = ""

        val params = hashMapOf<String, Any?>()
        // The path is split at the first question mark. For example, "pages/a?x=1&y=2" gives path
        // "pages/a" and query "x=1&y=2". Without a question mark, no query key is set and the
        // query passed on is null.
        params["path"] = path.substringBefore("?")
        path.substringAfter("?", "").takeIf { it.isNotEmpty() }?.let {
            params["query"] = it
        }

        // The launch options name the calling applet. They also carry extraData converted from
        // org.json text into a Gson JsonElement, so it serializes as nested JSON rather than as a
        // quoted string.
        val launchOptions = JsonObject().apply {
            add("appId", JsonPrimitive(myselfAppId))
            param.opt("extraData")?.let {
                add("extraData", gSon.fromJson(it.toString(), JsonElement::class.java))
            }
        }

        val envVersion = param.optString("envVersion")
        if (envVersion.isNotEmpty()) {
            // envVersion is not passed on to the target applet
        }

        val startParams = FinAppInfo.StartParams(
            params["path"] as String?, params["query"] as String?, null, launchOptions
        )

        apiListener.invokeAidlServerApi("navigateToApp") { aidl ->
            try {
                // A blank API server selects startApplet; otherwise startAppletByApiServer
                // receives it. Both calls get the same serialized start parameters, caller appId
                // and task and process modes.
                var apiServer = appContext.finAppInfo.finStoreConfig.apiServer
                if (TextUtils.isEmpty(apiServer)) {
                    aidl.startApplet(
                        appId, gSon.toJson(startParams), myselfAppId,
                        activity.finAppletContainer.isSingleTask(),
                        activity.finAppletContainer.isSingleProcess(),
                        object : PerformanceCallback.ApiCallback() {
                            // Remote callbacks switch to the UI thread before answering the
                            // callback. An error without a message fails with an empty string.
                            override fun onError(errCode: Int, message: String?) {
                                activity.runOnUiThread {
                                    fail(callback, message ?: "")
                                }
                            }

                            override fun onSuccess(paramsMap: String?) {
                                activity.runOnUiThread {
                                    callback.onSuccess(
                                        try {
                                            // A null or unparsable result string still reports
                                            // success, with a null payload: JSONObject("") throws
                                            // and the catch yields null.
                                            JSONObject(paramsMap ?: "")
                                        } catch (error: Exception) {
                                            null
                                        }
                                    )
                                }
                            }

                            // A cancel from the host is ignored, so the callback gets no answer in
                            // that case.
                            override fun onCancel() {}
                        }
                    )
                } else {
                    aidl.startAppletByApiServer(
                        apiServer, appId, gSon.toJson(startParams), myselfAppId,
                        activity.finAppletContainer.isSingleTask(),
                        activity.finAppletContainer.isSingleProcess(),
                        object : PerformanceCallback.ApiCallback() {
                            override fun onError(errCode: Int, message: String?) {
                                activity.runOnUiThread {
                                    fail(callback, message ?: "")
                                }
                            }

                            override fun onSuccess(paramsMap: String?) {
                                activity.runOnUiThread {
                                    callback.onSuccess(
                                        try {
                                            JSONObject(paramsMap ?: "")
                                        } catch (error: Exception) {
                                            null
                                        }
                                    )
                                }
                            }

                            override fun onCancel() {}
                        }
                    )
                }
            } catch (e: RemoteException) {
                // Only RemoteException is caught here and turned into a "fail to navigate"
                // failure; the remote callbacks above answer the other outcomes.
                e.printStackTrace()
                fail(callback, "fail to navigate")
            }
        }
    }

}
