package storeserver

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ids.ViewIds
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import storeserver.AppletRun.texts

/** The page UI APIs of the sample applets and the HTML overlay a page opens. */
class PageApiTest : AppletTest() {

    private fun answered(id: String, text: String) =
        ScriptLogWebView.scripts.any { it.contains("invokeCallbackHandler($id,") && it.contains(text) }

    @Test
    fun pageUiApisReachThePage() {
        val (activity, _, bridge) = AppletRun.startAtFirstPage("demo-applet")
        val page = activity.finAppletContainer.pageManager.currentPage
        val core = page.currentPageCore

        bridge.invoke("setNavigationBarTitle", "{\"title\":\"Renamed\"}", "2")
        bridge.invoke("setNavigationBarColor", "{\"frontColor\":\"#000000\",\"backgroundColor\":\"#ff0000\"}", "3")
        idleUntil { answered("3", "setNavigationBarColor:ok") }
        assertTrue("Renamed" in texts(page))
        val navigationBar = page.findViewById<ViewGroup>(ViewIds.navigationBar)!!
        assertEquals(0xffff0000.toInt(), (navigationBar.background as ColorDrawable).color)
        val title = (0 until navigationBar.childCount).map { navigationBar.getChildAt(it) }
            .first { (it as? TextView)?.text == "Renamed" } as TextView
        assertEquals(Color.BLACK, title.currentTextColor)

        val pageBridge = shadowOf(core.pageWebView).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge
        pageBridge.invoke("setPageOrientation", "{\"orientation\":\"landscape\"}", "4")
        idleUntil { answered("4", "setPageOrientation:ok") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)

        // A service publish with no view ids is taken without a crash.
        bridge.publish("custom_event_appDataChange", "{}", null)

        // The rendering cache saved for a path is what the page is given back for it.
        pageBridge.invoke("saveInitialRenderingCache", "{\"path\":\"pages/index/index\",\"data\":\"{\\\"n\\\":7}\"}", "5")
        pageBridge.invoke("getInitialRenderingCache", "{\"path\":\"pages/index/index\"}", "6")
        idleUntil { answered("6", "getInitialRenderingCache:ok") }
        assertTrue(answered("5", "saveInitialRenderingCache:ok"))
        assertTrue(ScriptLogWebView.scripts.any { it.contains("subscribeHandler('onInitialRenderingCacheReady',{\"n\":7})") })
    }

    @Test
    fun customTabBarRefusesBadgeAndThemeChangeIsTold() {
        // demo-applet-2 follows dark mode and has a custom tab bar; the last run saw a dark system.
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("theme_mode", "dark").commit()
        val activity = launch("demo-applet-2")
        val (_, bridge) = AppletRun.startService(activity)
        assertTrue(ScriptLogWebView.scripts.any { it.contains("subscribeHandler('onThemeUpdate',{\"theme\":\"light\"}") })

        bridge.invoke("setTabBarBadge", "{\"index\":0,\"text\":\"3\"}", "2")
        idleUntil { answered("2", "custom TabBar") }
        assertTrue(answered("2", "custom TabBar"))
    }

    @Test
    fun htmlOverlayOpensAndAnswersItsJssdk() {
        val (activity, _, _) = AppletRun.startAtFirstPage("demo-applet")
        val page = activity.finAppletContainer.pageManager.currentPage
        val core = page.currentPageCore
        // Outside the sample applet's business domains (which the store gives as http://127.0.0.1:).
        val url = "http://localhost:${System.getProperty("store.port")}/web.html"
        val overlay = core.htmlWebLayout.webView
        // The overlay's loads run its client's callbacks, as on a device.
        shadowOf(overlay).performSuccessfulPageLoadClientCallbacks()
        (shadowOf(core.pageWebView).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge)
            .invoke("insertHTMLWebView", "{\"src\":\"$url\"}", "2")
        idleUntil { core.htmlWebLayout.visibility == View.VISIBLE }
        assertEquals(url, shadowOf(overlay).lastLoadedUrl)

        val web = shadowOf(overlay).getJavascriptInterface("FinChatNativeBridge") as IBridge
        web.invoke("invokeMiniProgramAPI", "{\"name\":\"getEnv\"}", "3")
        web.invoke("invokeMiniProgramAPI", "{\"name\":\"setNavigationBarTitle\",\"arg\":{\"title\":\"From web\"}}", "4")
        web.invoke("invokeMiniProgramAPI", "{\"name\":\"noSuchApi\"}", "5")
        idleUntil { answered("5", "invokeMiniProgramAPI:fail") }
        assertTrue(answered("3", "\"miniprogram\":true"))
        assertTrue("From web" in texts(page))

        // postMessage reaches the service as the covered page's.
        AppletRun.awaitJs("'onBindMessage',{\"a\":1},${core.pageWebView.viewId})") {
            web.invoke("invokeMiniProgramAPI", "{\"name\":\"postMessage\",\"arg\":{\"a\":1}}", "6")
        }
        // The url is not in the business domains: the page is not shown, and the non-business
        // page's params name its url.
        idleUntil { overlay.visibility != View.VISIBLE }
        assertEquals(View.INVISIBLE, overlay.visibility)
        web.invoke("getNonBusinessDomainHtmlParams", "{}", "7")
        idleUntil { answered("7", "getNonBusinessDomainHtmlParams:ok") }
        assertTrue(answered("7", "\"url\":\"${url.replace("/", "\\/")}\""))
    }
}
