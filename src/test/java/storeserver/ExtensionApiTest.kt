package storeserver

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch

/** An API the host registers answers the applet's service, unless the applet's whitelist leaves it out. */
class ExtensionApiTest : AppletTest() {

    private fun call(whiteList: List<String>?): String {
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList("demo-applet", whiteList)
        FinAppClient.extensionApiManager.registerApi(object : BaseApi(RuntimeEnvironment.getApplication()) {
            override fun apis() = arrayOf("hostEcho")

            override fun invoke(event: String, param: JSONObject, callback: ICallback) =
                callback.onSuccess(JSONObject().put("text", param.getString("text")))
        })
        val (service, bridge) = AppletRun.startService(launch("demo-applet"))
        bridge.invoke("hostEcho", "{\"text\":\"hi\"}", "5")
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler(5") }
        return shadowOf(service).lastEvaluatedJavascript
    }

    @Test
    fun aHostApiAnswersTheApplet() = assertEquals(
        "javascript:ServiceJSBridge.invokeCallbackHandler(5,{\"text\":\"hi\",\"errMsg\":\"hostEcho:ok\"})", call(null))

    @Test
    fun aHostApiIsRefusedWhenTheAppletsWhitelistLeavesItOut() = assertEquals(
        "javascript:ServiceJSBridge.invokeCallbackHandler(5,{\"errMsg\":\"hostEcho:fail\"})", call(listOf("otherApi")))
}
