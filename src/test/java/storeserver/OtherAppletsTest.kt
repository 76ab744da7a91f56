package storeserver

import android.webkit.WebView
import app.bridge.AidlServiceSession
import app.favorite.FavoriteManager
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.short_link.ShortLinkManager
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.idleUntil
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import kotlin.random.Random

/**
 * The sample applet reaches other applets, favourites and managed applets over its service bridge,
 * and the SDK's short-link and net-disk helpers reach the store stand-in.
 */
class OtherAppletsTest : AppletTest() {

    private lateinit var service: WebView
    private lateinit var bridge: IBridge
    private var id = 20

    /** Calls [name] on the service bridge and waits for its answer. */
    private fun call(name: String, param: String): JSONObject {
        val callbackId = id++
        bridge.invoke(name, param, "$callbackId")
        val head = "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,"
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().startsWith(head) }
        return JSONObject(shadowOf(service).lastEvaluatedJavascript.removePrefix(head).removeSuffix(")"))
    }

    @Test
    fun otherAppletsFavouritesAndManagedApplets() {
        // Opened by another applet: its info reaches the launch options and the first route as an object.
        val referrer = JsonParser.parseString("{\"appId\":\"demo-applet-0\",\"extraData\":{\"from\":\"demo\"}}").asJsonObject
        val activity = AppletRun.launch("demo-applet", FinAppInfo.StartParams(null, null, null, referrer))
        AppletRun.startService(activity).let { service = it.first; bridge = it.second }
        AppletRun.loadPage(activity.finAppletContainer.pageManager.currentPage.currentPageCore.pageWebView, service)
        val ref = "\"referrerInfo\":$referrer"
        assertTrue(ScriptLogWebView.scripts.any { it.startsWith("javascript:window._launchOption=") && ref in it })
        assertTrue(ScriptLogWebView.scripts.any { it.startsWith("javascript:ServiceJSBridge.subscribeHandler('onAppRoute',") && ref in it })

        // What the applet process asks of the main process's session (AppletServiceImpl).
        val sent = mutableListOf<String>()
        val field = FinAppBaseActivity::class.java.getDeclaredField("appAidlServer").apply { isAccessible = true }
        idleUntil { field.get(activity) != null }
        val session = field.get(activity) as AidlServiceSession
        field.set(activity, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AidlServiceSession::class.java)) { _, m, a ->
            sent.add("${m.name} ${a?.take(3)}")
            m.invoke(session, *a.orEmpty())
        })

        // The other applet starts behind the licence gate, which the stand-in never grants.
        val navigate = call("navigateToMiniProgram",
            "{\"appId\":\"demo-applet-2\",\"path\":\"pages/index/index?x=1\",\"extraData\":{\"from\":\"demo\"}}")
        println("navigate: $navigate, sent $sent")
        assertTrue(sent[0].startsWith("startAppletByApiServer [${FinAppClient.getFinAppConfig()!!.finStoreConfigs[0].apiServer}, demo-applet-2, "))
        assertTrue(sent[0].endsWith("\"referrerInfo\":{\"appId\":\"demo-applet\",\"extraData\":{\"from\":\"demo\"}}}]"))
        assertEquals("navigateToMiniProgram:fail " + activity.getString(StringIds.invalidLicense), navigate.getString("errMsg"))
        // No other applet started this one, and an empty app id is refused before any request.
        assertEquals("navigateBackMiniProgram:fail not MiniProgram can navigate back",
            call("navigateBackMiniProgram", "{\"extraData\":{}}").getString("errMsg"))
        assertEquals("navigateToMiniProgram:fail invalid appId", call("navigateToMiniProgram", "{\"appId\":\"\"}").getString("errMsg"))
        assertEquals(1, sent.size)

        // Favourites: the applet adds itself, the list shows it, a delete takes it away.
        var added = false
        FavoriteManager.getInstance().addFavorite(activity.appContext, { added = true }, {})
        idleUntil { added }
        assertEquals(true, FavoriteManager.getInstance().isFavorite("host-user", "demo-applet"))
        val list = call("favoriteAppletGetList", "{\"pageNo\":1,\"pageSize\":10}")
        println("favourites: $list")
        assertEquals("demo-applet", list.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("appId"))
        assertEquals("favoriteAppletDelete:ok", call("favoriteAppletDelete", "{\"appId\":\"demo-applet\"}").getString("errMsg"))
        assertEquals(0, call("favoriteAppletGetList", "{}").getJSONObject("data").getInt("total"))
        assertEquals("favoriteAppletDelete:fail", call("favoriteAppletDelete", "{\"appId\":\"\"}").getString("errMsg"))

        // The managed applets are the store's.
        val managed = call("manageAppletGetList", "{}").getJSONObject("data").getJSONObject("data").getJSONArray("list")
        assertEquals(listOf("demo-applet", "demo-applet-2", "demo-whole"), (0 until managed.length()).map { managed.getJSONObject(it).getString("appId") })

        // A short link leads to the long one.
        var short: String? = null
        ShortLinkManager.instance.requestShortLink("https://example.com/long?a=1", activity.appContext, { short = it }, { short = "fail $it" })
        idleUntil { short != null }
        println("short link: $short")
        val redirect = URL(short).openConnection() as java.net.HttpURLConnection
        redirect.instanceFollowRedirects = false
        assertEquals("https://example.com/long?a=1", redirect.getHeaderField("Location"))

        // A file over one slice goes up in slices and comes back whole.
        val bytes = Random(7).nextBytes(NetDiskManager.UPLOAD_SLICE_SIZE_DEFAULT + 1000)
        val file = File(activity.cacheDir, "upload.bin").apply { writeBytes(bytes) }
        val store = activity.appContext.finAppInfo.finStoreConfig
        var path: String? = null
        NetDiskManager.instance.uploadFile(store, file, { path = it.path }, { path = "fail $it" })
        idleUntil { path != null }
        println("uploaded: $path")
        val download = URL(store.apiServer + path).openConnection().apply { setRequestProperty("mop-sdk-key", store.sdkKey) }
        assertArrayEquals(bytes, download.getInputStream().readBytes())
    }
}
