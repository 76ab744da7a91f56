package storeserver

import android.graphics.Bitmap
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import app.bridge.FinAppAIDLRouter
import app.store3.StoreProvider
import android.widget.TextView
import app.ids.StringIds
import app.ids.ViewIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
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
import org.robolectric.shadows.ShadowDialog
import storeserver.AppletRun.idleUntil
import storeserver.AppletRun.launch
import storeserver.AppletRun.texts
import java.io.File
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
    fun theWholeZipAppletIsUnzippedAndReachesItsFirstPage() {
        val activity = launch("demo-whole")
        idleUntil { activity.finAppletContainer.loader.currentFinAppletState.getName() == "ServiceLoadingState" }
        // The archive is unzipped where the service and the pages are loaded from, beside the
        // framework's files.
        val dir = File(activity.finAppletContainer.appConfig.getMiniAppSourcePath(activity))
        for (name in listOf("service.html", "page-frame.html", "framework.js", "app-service.js", "pages/index/index.html")) {
            assertTrue(name, File(dir, name).isFile)
        }
        val service = activity.finAppletContainer.appletController.navigator.getChildAt(0) as WebView
        idleUntil { shadowOf(service).lastLoadedUrl != null }
        assertEquals("file://" + File(dir, "service.html").path, shadowOf(service).lastLoadedUrl)
        shadowOf(service).webViewClient.onPageFinished(service, shadowOf(service).lastLoadedUrl)
        val bridge = shadowOf(service).getJavascriptInterface(IBridge.NAME) as IBridge
        bridge.publish("custom_event_serviceStart", "{}", "[]")
        bridge.publish("custom_event_serviceReady", "{}", "[]")
        idleUntil { activity.finAppletContainer.foregroundPage != null }
        val page = activity.finAppletContainer.foregroundPage!!.pageWebView
        idleUntil { shadowOf(page).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Hello from the whole-zip demo applet"))

        // Its organisation's domain certificates come from the store.
        val domains = StoreProvider.getOrCreate(activity.application).getDomainStore("whole-group")
        idleUntil { !domains.getAll().isNullOrEmpty() }
        assertEquals(listOf("https://127.0.0.1"), domains.getAll()!!.map { it.domain })

        // The scope dialog's privacy notice names the store's privacy setting and links to its document.
        bridge.invoke("cameraContextInvoke", "{\"cname\":\"takePhoto\"}", "8")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(ViewIds.ivAuthInfo)!!.performClick()
        val notice = dialog.findViewById<TextView>(ViewIds.tvAuthNotice)!!
        assertTrue("Demo Whole Applet privacy policy" in notice.text.toString())
        (notice.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(notice) }
        val app = activity.application
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val doc = shadowOf(app).nextStartedActivity.extras!!
        assertTrue(doc.keySet().any { "keeps no data" in doc.get(it).toString() })
    }

    @Test
    fun aStartIntoASubPackageGetsTheMainPackageScriptsToo() {
        val activity = launch("demo-applet", FinAppInfo.StartParams("sub1/pages/detail/detail", null, null, null))
        AppletRun.startService(activity)
        assertTrue(ScriptLogWebView.scripts.any { "__framework.register(\"pages/index/index\"" in it })
        assertTrue(activity.finAppletContainer.foregroundPage!!.path.startsWith("sub1/pages/detail/detail"))
        FinAppClient.appletApiManager.finishRunningApplet("demo-applet")
        idleUntil { activity.isFinishing }
    }

    @Test
    fun aDevelopmentStartReachesItsFirstPage() {
        val app = RuntimeEnvironment.getApplication()
        val info = StartAppletDecryptInfo().apply {
            appId = "demo-applet-2"
            codeId = "demo-applet-2-code"
            type = "development"
        }
        FinAppAIDLRouter.startAppletFromDecryptInfoBasic(app, info, null, FinAppClient.getFinAppConfig()!!.finStoreConfigs[0],
            System.currentTimeMillis(), false, true, null, false)
        val activity = AppletRun.startRequested()
        val (service, _) = AppletRun.startService(activity)
        val html = AppletRun.loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
        assertTrue(html.contains("Hello from the second demo applet"))
        assertEquals("development", activity.finAppletContainer.finAppInfo.appType)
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
    fun aStartWithEverySlotBelowTheLimitTakenGoesToTheFirstSlot() {
        launch("demo-applet")
        val config = FinAppClient.getFinAppConfig()!!
        config.maxRunningApplet = 1
        try {
            assertTrue(launch("demo-applet-2").javaClass.name.endsWith("\$MainHome0"))
        } finally {
            config.maxRunningApplet = 5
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
