package storeserver

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ids.ViewIds
import app.ids.StringIds
import com.syvonix.lib.applet.page.view.TabItemView
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import storeserver.AppletRun.awaitJs
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.texts

/** The sample applet's pages: its first page with title and tab bar, and the routes between pages. */
class PageRouteTest : AppletTest() {

    @Test
    fun routesChangeTheCurrentPage() {
        val (activity, service, bridge) = AppletRun.startAtFirstPage("demo-applet")
        val pages = activity.finAppletContainer.pageManager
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

    @Test
    fun routesAnswerAfterATabTap() {
        val (activity, service, bridge) = AppletRun.startAtFirstPage("demo-applet")
        val pages = activity.finAppletContainer.pageManager
        val first = pages.currentPage
        // A second after the page has loaded, a tap on a tab shows its page and tells the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        awaitJs("onTabItemTap") { views(first, TabItemView::class.java)[1].performClick() }
        assertTrue(first.pagePath.startsWith("pages/logs/logs"))
        // The route queue goes on: a navigateTo is answered and shows its page.
        awaitJs("invokeCallbackHandler(8,{\"errMsg\":\"navigateTo:ok") {
            bridge.invoke("navigateTo", "{\"url\":\"pages/about/about\"}", "8")
        }
        assertNotSame(first, pages.currentPage)
    }

    @Test
    fun backGoesBackOnePageAndClosesTheAppletFromTheFirst() {
        val (activity, service, bridge) = AppletRun.startAtFirstPage("demo-applet")
        val pages = activity.finAppletContainer.pageManager
        val first = pages.currentPage
        fun backButton(page: View) = views(page.findViewById<View>(ViewIds.navigationBar)!!, ImageButton::class.java)[0]
        fun open(id: String): View {
            bridge.invoke("navigateTo", "{\"url\":\"pages/about/about\"}", id)
            idleUntil { pages.currentPage !== first }
            AppletRun.loadPage(pages.currentPage.currentPageCore.pageWebView, service)
            return pages.currentPage
        }
        assertEquals(View.GONE, backButton(first).visibility)
        val second = open("8")
        assertEquals(View.VISIBLE, backButton(second).visibility)

        // The back key shows the alert the page asked for; its OK goes back one page.
        bridge.invoke("enableAlertBeforeUnload", "{\"webviewId\":${pages.currentPage.webViewId},\"message\":\"Leave?\"}", "9")
        idleUntil { pages.currentPage.hasDialogMessage() }
        activity.onBackPressed()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Leave?", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertSame(second, pages.currentPage)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { pages.currentPage === first }
        assertSame(first, pages.currentPage)

        // The navigation bar's back button goes back one page too; on the first page back closes
        // the applet.
        open("10")
        backButton(pages.currentPage).performClick()
        idleUntil { pages.currentPage === first }
        assertSame(first, pages.currentPage)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun <T : View> views(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** A page opened by navigateTo is shown while on top: its playing push-mode video floats when a further page covers it. */
    @Test
    fun pushModeVideoFloatsFromAPageOpenedByNavigateTo() {
        val (activity, service, bridge) = AppletRun.startAtFirstPage("demo-applet")
        AppletRun.bindPlayerService(activity)
        val pages = activity.finAppletContainer.pageManager
        val first = pages.currentPage
        bridge.invoke("navigateTo", "{\"url\":\"pages/about/about\"}", "8")
        idleUntil { pages.currentPage !== first }
        val pageCore = pages.currentPage.currentPageCore
        AppletRun.loadPage(pageCore.pageWebView, service)
        assertTrue(pageCore.pageCoreResumed)
        val page = shadowOf(pageCore.pageWebView).getJavascriptInterface(PageWebViewBridge.NAME) as PageWebViewBridge
        val file = pageCore.appConfig.getLocalFile(activity, "video/demo.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        AppletRun.addMedia(file.absolutePath)
        awaitJs("insertVideoPlayer:ok") {
            page.invoke("insertVideoPlayer", """{"videoPlayerId":"v1","src":"video/demo.mp4","pictureInPictureMode":["push"],
                "position":{"left":0,"top":0,"width":320,"height":180}}""", "20")
        }
        awaitJs("onVideoPlay") { page.invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""", "21") }
        awaitJs("pictureInPictureStatus_") { bridge.invoke("navigateTo", "{\"url\":\"pages/about/about\"}", "9") }
    }
}
