package storeserver

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import java.lang.reflect.Proxy
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import app.bridge.FinAppAIDLRouter
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import example.HostApp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The example host app, with the binding to the SDK's own AIDL service answered by that service
 * (Android would bind the declared service; under Robolectric the host says what answers).
 */
class AppletHostTestApp : HostApp() {

    override fun onCreate() {
        val service = Robolectric.buildService(FinAppAIDLService::class.java).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, FinAppAIDLService::class.java), service.onBind(null))
        super.onCreate()
    }
}

/**
 * Behind the start gate, the router starts the sample applet of the store stand-in in its slot
 * activity, which runs the launch states from the store's info to the first page; the service's
 * bridge reaches the registered APIs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppletHostTestApp::class)
class AppletLaunchTest {

    private fun launch(appId: String): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        FinAppAIDLRouter.startAppletById(app, appId, "release", null, null, null, null, false,
            FinAppClient.getFinAppConfig()!!.finStoreConfigs[0], System.currentTimeMillis(),
            isSingleTask = false, isSingleProcess = true, schemes = null, hideMiniProgramCloseButton = false)
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<FinAppHomeActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun texts(view: View): List<String> = if (view is ViewGroup) {
        (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    } else {
        listOfNotNull((view as? TextView)?.text?.toString())
    }

    /** Runs the main looper until [done], for at most a minute. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theSampleAppletReachesItsFirstPage() {
        val heard = mutableListOf<String>()
        FinAppClient.setAppletLifecycleCallback(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IAppletLifecycleCallback::class.java)) { _, method, args ->
            heard.add("${method.name} ${args?.firstOrNull()}")
        } as IAppletLifecycleCallback)
        val activity = launch("demo-applet")
        val loader = activity.finAppletContainer.loader
        idleUntil { loader.currentFinAppletState.getName() == "ServiceLoadingState" }

        // The service page loads in a WebView (Robolectric runs no script: the test reports what
        // the framework's script would); once the packages are in, their scripts are injected.
        val service = activity.finAppletContainer.appletController.navigator.getChildAt(0) as WebView
        shadowOf(service).webViewClient.onPageFinished(service, shadowOf(service).lastLoadedUrl)
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("__framework.register") }
        val bridge = shadowOf(service).getJavascriptInterface(IBridge.NAME) as IBridge
        bridge.publish("custom_event_serviceStart", "{}", "[]")
        bridge.publish("custom_event_serviceReady", "{}", "[]")
        idleUntil { activity.finAppletContainer.foregroundPage != null }

        // A service call reaches the module registered for its name, and the answer comes back.
        bridge.invoke("showShareMenu", "{}", "7")
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler") }
        assertEquals("javascript:ServiceJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"showShareMenu:ok\"})",
            shadowOf(service).lastEvaluatedJavascript)
        assertEquals("{\"errMsg\":\"noSuchApi:fail\"}", bridge.invoke("noSuchApi", "{}"))

        // The first page: its frame reports ready, gets the page file, and reports it loaded.
        val page = activity.finAppletContainer.foregroundPage!!.pageWebView
        val pageBridge = shadowOf(page).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge
        pageBridge.publish("custom_event_viewReady", "{}", "[${page.viewId}]")
        idleUntil { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("injectHtml") }
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("Hello from the demo applet"))
        shadowOf(service).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        pageBridge.publish("custom_event_DOMContentLoaded", "{}", "[${page.viewId}]")
        idleUntil { "onInitComplete demo-applet" in heard }
        println("applet: ${loader.currentFinAppletState.getName()}, host heard $heard")
        assertEquals("StartupPage", loader.currentFinAppletState.getName())
        assertTrue("onInitComplete demo-applet" in heard)

        // The host closes the running applet.
        FinAppClient.appletApiManager.finishRunningApplet("demo-applet")
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownAppletEndsOnTheFailureScreen() {
        val activity = launch("no-such-applet")
        val loadingPage = activity.finAppletContainer.loadingPage
        idleUntil { loadingPage.failureLayout.visibility == View.VISIBLE }
        val texts = texts(loadingPage.failureLayout)
        println("applet: failure $texts")
        assertEquals(activity.getString(StringIds.appletLoadFailedTitle), texts[0])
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

    companion object {
        private lateinit var server: StoreServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StoreServer(0)
            System.setProperty("store.port", server.start().toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("store.port")
        }
    }
}
