package storeserver

import android.view.View
import android.view.ViewGroup
import app.ids.StringIds
import com.syvonix.lib.applet.page.view.TabItemView
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import storeserver.AppletRun.texts

/** The sample applet's pages: its first page with title and tab bar, and the routes between pages. */
class PageRouteTest : AppletTest() {

    @Test
    fun routesChangeTheCurrentPage() {
        val activity = launch("demo-applet")
        val (service, bridge) = AppletRun.startService(activity)
        val pages = activity.finAppletContainer.pageManager
        AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
        val first = pages.currentPage
        println("page: ${first.pagePath} ${texts(first)}")
        assertTrue(texts(first).containsAll(listOf("Demo Applet", "Home", "Logs")))

        bridge.invoke("navigateTo", "{\"url\":\"pages/about/about\"}", "8")
        idleUntil { pages.currentPage !== first }
        val html = AppletRun.loadPage(pages.currentPage.currentPageCore.pageWebView, service)
        println("page: ${pages.currentPage.pagePath}")
        assertTrue(html.contains("About the demo applet"))

        bridge.invoke("navigateBack", "{}", "9")
        idleUntil { pages.currentPage === first }
        assertEquals(first, pages.currentPage)

        // A tab switch shows the tab's page; a badge shows on its tab.
        bridge.invoke("switchTab", "{\"url\":\"pages/logs/logs\"}", "10")
        idleUntil { pages.currentPage.pagePath.startsWith("pages/logs/logs") }
        println("page: ${pages.currentPage.pagePath} ${texts(pages.currentPage)}")
        bridge.invoke("setTabBarBadge", "{\"index\":1,\"text\":\"3\"}", "11")
        val logsTab = views(pages.currentPage, TabItemView::class.java)[1]
        idleUntil { "3" in texts(logsTab) }
        assertEquals(listOf("Logs", "3"), texts(logsTab))

        // A route to a page the applet has not shows the page-not-found error.
        bridge.invoke("navigateTo", "{\"url\":\"pages/missing/missing\"}", "12")
        idleUntil { pages.currentPage.pagePath == "pages/missing/missing" }
        val missing = pages.currentPage.currentPageCore.pageWebView
        (shadowOf(missing).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge)
            .publish("custom_event_viewReady", "{}", "[${missing.viewId}]")
        idleUntil { pages.currentPage.currentPageCore.errorView.visibility == View.VISIBLE }
        println("page: missing ${texts(pages.currentPage.currentPageCore.errorView)}")
        assertEquals(activity.getString(StringIds.fin_applet_page_not_found) + "(15006)",
            texts(pages.currentPage.currentPageCore.errorView)[0])
    }

    private fun <T : View> views(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
