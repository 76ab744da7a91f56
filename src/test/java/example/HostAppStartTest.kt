package example

import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import app.router.AppletSchemeHandler
import app.store3.StoreProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start of the program: Robolectric, as the host, creates [HostApp], which initialises the
 * SDK; the host then starts an applet by id and prints what comes back to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class HostAppStartTest {

    @Test
    fun hostStartsAnApplet() {
        val app = RuntimeEnvironment.getApplication()
        var result = ""
        FinAppClient.appletApiManager.startApplet(app, IFinAppletRequest.fromAppId("demo-applet"), object : FinCallback<String> {
            override fun onSuccess(result0: String?) {
                result = "success $result0"
            }

            override fun onError(code: Int, error: String?) {
                result = "error $code: $error"
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
        println("host: startApplet(demo-applet) -> $result")
        assertEquals("error 10000: " + app.getString(StringIds.invalidLicense), result)
    }

    @Test
    fun deepLinksStartOnlyTheSdkScheme() {
        val app = RuntimeEnvironment.getApplication()
        val handler = AppletSchemeHandler(app)

        handler.routeUrl("https://example.com/applet/appid/demo-applet")
        assertNull(ShadowToast.getTextOfLatestToast())

        handler.routeUrl(app.getString(StringIds.appletRouterUrlScheme) + "applet/appid/demo-applet?path=index")
        assertEquals(app.getString(StringIds.invalidLicense), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usedAppletsAreListedRemovedAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        val stores = StoreProvider.getOrCreate(app)
        for (id in listOf("a1", "a2")) {
            val applet = FinApplet().apply { this.id = id; name = "Applet $id" }
            stores.appletStore.save(applet)
            stores.usedAppletStore.recordUsage(applet, "host-user")
        }
        stores.usedAppletStore.recordUsage(FinApplet().apply { id = "a3" }, "other-user")
        val manager = FinAppClient.appletApiManager

        assertEquals(listOf("a1", "a2"), manager.usedApplets.map { it?.id })
        manager.removeUsedApplet("a1")
        assertFalse(manager.isUsedApplet("a1"))
        assertEquals(listOf("a2"), manager.usedApplets.map { it?.id })
        manager.clearApplets()
        assertEquals(emptyList<String>(), manager.usedApplets.map { it?.id })
    }

    @Test
    fun tokensCarryTheOriginTextBack() {
        val manager = FinAppClient.appletApiManager
        val token = manager.generateTokenWithOriginText("order-42")

        assertFalse(token.contains("order-42"))
        assertEquals("order-42", manager.originTextWithToken(token))
    }
}
