/*
 * Relays applet-process requests for the applet with this appId through that applet's home
 * activity and its container. Each call looks the activity up through AppContextHolder; when none
 * is found, most calls do nothing or return null, while the two WebView queries report error
 * 15005. Three nested adapters turn the container's callback types into FinCallback. The two
 * handler setters skip the lookup and go straight to FinAppProcessClient.
 */
package app.applet

import android.content.Intent
import android.webkit.ValueCallback
import app.bridge.PerformanceCallback.ApiCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler
import com.google.gson.JsonObject

class AppletProcessApiManager(private val appId: String) : IAppletProcessApiManager {

    /**
     * The activity is looked up again on every call rather than cached.
     */
    private fun getHomeActivity(): FinAppHomeActivity? {
        return AppContextHolder.activities.findActivity(appId) as FinAppHomeActivity?
    }

    override fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?) {
        // A null callback is still wrapped, and the adapter then drops the outcome.
        getHomeActivity()?.finAppletContainer?.callMainProcess(name, params, ProcessCallAdapter(callback))
    }

    override fun getAppletInfo(): FinAppInfo? {
        return getHomeActivity()?.finAppletContainer?.finAppInfo
    }

    override fun getCurrentAppletId(): String? {
        return getHomeActivity()?.finAppletContainer?.finAppInfo?.appId
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        // The error branch runs only when the chain before the elvis is null, such as when no home
        // activity exists for appId.
        getHomeActivity()?.getCurrentWebViewURL(WebViewUrlCallback(callback)) ?: callback.onError(15005, "no applet")

    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        getHomeActivity()?.getCurrentWebViewURL(WebViewUserAgentCallback(callback)) ?: callback.onError(15005, "no applet")

    }

    override fun sendCustomEvent(params: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        getHomeActivity()?.apply {
            // The broadcast is limited to holders of the permission that broadcastPermission gives
            // for this activity, and is not sent at all when no home activity exists.
            sendBroadcast(intent, broadcastPermission(this))
        }
    }

    override fun setAppletProcessHandler(appletProcessHandler: IAppletProcessHandler) {
        FinAppProcessClient.setAppletProcessHandler(appletProcessHandler)
    }

    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        FinAppProcessClient.setMainProcessCallHandler(mainProcessCallHandler)
    }

    override fun updateFloatWindowConfig(floatWindowConfig: FinAppConfig.UIConfig.FloatWindowConfig) {
        // Assigns into the live config object, then asks the container to redraw; if any link in
        // the chain is null the assignment is skipped, but the refresh still runs when a container
        // exists.
        getHomeActivity()?.finAppletContainer?.finAppConfig?.uiConfig?.floatWindowConfig = floatWindowConfig
        getHomeActivity()?.finAppletContainer?.refreshFloatWindow()
    }

    internal class WebViewUrlCallback(private val callback: FinCallback<String?>) : ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            // Parses the reply as a JSON object; for {"url":"a"} the callback gets "a", while a
            // missing key or a non-primitive value such as {"url":{}} yields null.
            val result = gSon.fromJson(value, JsonObject::class.java)
            callback.onSuccess(result.get("url")?.takeIf { it.isJsonPrimitive }?.asString)
        }

    }

    internal class WebViewUserAgentCallback(private val callback: FinCallback<String?>) : ValueCallback<String> {

        override fun onReceiveValue(value: String?) {
            val result = gSon.fromJson(value, JsonObject::class.java)
            // Same parsing as WebViewUrlCallback, but it reads the "userAgent" member.
            callback.onSuccess(result.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString)
        }

    }

    internal class ProcessCallAdapter(private val callback: FinCallback<String?>?) : ApiCallback() {

        override fun onSuccess(result: String?) {
            callback?.onSuccess(result)
        }

        override fun onError(code: Int, msg: String?) {
            // A null message becomes an empty string.
            callback?.onError(code, msg ?: "")
        }

        override fun onCancel() {
            // Cancellation is reported through onError as code 9998 with message "cancel".
            callback?.onError(9998, "cancel")
        }

    }

}
