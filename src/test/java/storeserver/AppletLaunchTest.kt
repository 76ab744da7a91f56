package storeserver

import android.graphics.Bitmap
import android.view.View
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import storeserver.AppletRun.texts
import java.lang.reflect.Proxy

/**
 * Behind the start gate, the router starts the sample applet of the store stand-in in its slot
 * activity, which runs the launch states from the store's info to the first page; the service's
 * bridge reaches the registered APIs.
 */
class AppletLaunchTest : AppletTest() {

    /** What the host's IAppletLifecycleCallback hears: "method appId". */
    private fun hostHears(): List<String> {
        val heard = mutableListOf<String>()
        FinAppClient.setAppletLifecycleCallback(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IAppletLifecycleCallback::class.java)) { _, method, args ->
            heard.add("${method.name} ${args?.firstOrNull()}")
        } as IAppletLifecycleCallback)
        return heard
    }

    @Test
    fun theSampleAppletReachesItsFirstPage() {
        val heard = hostHears()
        val activity = launch("demo-applet")
        val loader = activity.finAppletContainer.loader
        val (service, bridge) = AppletRun.startService(activity)

        // A service call reaches the module registered for its name, and the answer comes back.
        bridge.invoke("showShareMenu", "{}", "7")
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler") }
        assertEquals("javascript:ServiceJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"showShareMenu:ok\"})",
            shadowOf(service).lastEvaluatedJavascript)
        assertEquals("{\"errMsg\":\"noSuchApi:fail\"}", bridge.invoke("noSuchApi", "{}"))

        // The first page loads its page file.
        val html = AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
        assertTrue(html.contains("Hello from the demo applet"))
        idleUntil { "onInitComplete demo-applet" in heard }
        println("applet: ${loader.currentFinAppletState.getName()}, host heard $heard")
        assertEquals("StartupPage", loader.currentFinAppletState.getName())
        assertTrue("onInitComplete demo-applet" in heard)

        // The host captures the running applet's page.
        // Robolectric's web view has no engine to take its frame: it gets its frame's size, as on a device.
        val pageView = activity.finAppletContainer.foregroundPage!!.pageWebView
        (pageView.parent as View).let { reflector(ViewFrame::class.java, pageView).setFrame(0, 0, it.width, it.height) }
        var picture: Bitmap? = null
        FinAppClient.appletApiManager.captureAppletPicture("demo-applet", false, object : FinCallback<Bitmap?> {
            override fun onSuccess(result: Bitmap?) { picture = result }
            override fun onError(code: Int, error: String?) = throw AssertionError("$code $error")
            override fun onProgress(status: Int, info: String?) {}
        })
        idleUntil { picture != null }
        assertEquals(pageView.width to pageView.height, picture!!.width to picture!!.height)

        // The host closes the running applet.
        FinAppClient.appletApiManager.finishRunningApplet("demo-applet")
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownAppletsEndOnTheFailureScreenAndFreeTheirSlots() {
        val heard = hostHears()
        // More applets than slots, each ending by itself: every one starts, and its end frees its slot.
        for (i in 1..6) {
            val activity = launch("no-such-applet-$i")
            val loadingPage = activity.finAppletContainer.loadingPage
            idleUntil { loadingPage.failureLayout.visibility == View.VISIBLE }
            val texts = texts(loadingPage.failureLayout)
            println("applet: failure $texts")
            assertEquals(activity.getString(StringIds.appletLoadFailedTitle), texts[0])
            assertTrue("onFailure no-such-applet-$i" in heard)

            activity.finAppletContainer.finishApplet()
            AppletRun.started.removeAt(AppletRun.started.lastIndex).pause().stop().destroy()
            assertTrue("onDestroy no-such-applet-$i" in heard)
        }
    }

    @Test
    fun aTrialStartShowsItsTypeThenStartsTheApplet() {
        val app = RuntimeEnvironment.getApplication()
        FinAppletTypeInfoActivity.start(app, "trial", false, true)
        val screen = Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertTrue(app.getString(StringIds.appletTypeTrial) in texts(screen.get().window.decorView))

        // The trial's info has come from the store by its code.
        val info = FinAppInfo().apply {
            appId = "demo-applet"
            appType = "trial"
            finStoreConfig = FinAppClient.getFinAppConfig()!!.finStoreConfigs[0]
        }
        FinAppletTypeInfoActivity.start(app, info, false, true)
        screen.newIntent(shadowOf(app).nextStartedActivity)
        assertTrue(screen.get().isFinishing)
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.startsWith(FinAppHomeActivity::class.java.name))
    }
}

/** View's own setFrame (a web view hands its frame to its engine). */
@ForType(View::class)
interface ViewFrame {
    @Direct
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
}
