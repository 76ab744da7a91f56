package storeserver

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import app.bridge.FinAppAIDLRouter
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewBridge
import example.HostApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource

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
 * A test of the sample applets: the host app above, the store stand-in running for the class, and
 * every script the web views evaluate kept in [ScriptLogWebView.scripts].
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppletHostTestApp::class, shadows = [ScriptLogWebView::class])
abstract class AppletTest {

    @Before
    fun clearScripts() = ScriptLogWebView.scripts.clear()

    /** The applets started close, so that the next test finds the process slots free. */
    @After
    fun closeApplets() {
        AppletRun.started.forEach { it.pause().stop().destroy() }
        AppletRun.started.clear()
    }

    companion object {
        lateinit var server: StoreServer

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

/** Keeps every script a web view evaluates (Robolectric's shadow keeps only the last). */
@Implements(WebView::class)
class ScriptLogWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Starts applets of the store stand-in and plays the part of the framework's scripts. */
object AppletRun {

    val started = mutableListOf<ActivityController<out FinAppHomeActivity>>()

    fun launch(appId: String, startParams: FinAppInfo.StartParams? = null): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        FinAppAIDLRouter.startAppletById(app, appId, "release", null, startParams, null, null, false,
            FinAppClient.getFinAppConfig()!!.finStoreConfigs[0], System.currentTimeMillis(),
            isSingleTask = false, isSingleProcess = true, schemes = null, hideMiniProgramCloseButton = false)
        return startRequested()
    }

    /** Sets up the applet activity the router last asked for (its slot's class). */
    fun startRequested(): FinAppHomeActivity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<FinAppHomeActivity>
        return Robolectric.buildActivity(type, intent).setup().also { started += it }.get()
    }

    /** The video player service, bound to [activity]'s application as Android would bind it. */
    fun bindPlayerService(activity: FinAppHomeActivity): PlayerService =
        Robolectric.buildService(PlayerService::class.java).create().get().also {
            shadowOf(activity.application).setComponentNameAndServiceForBindService(
                ComponentName(activity.application, PlayerService::class.java), it.onBind(null))
        }

    /** A media file at [path] that the player opens, 10 s long. */
    fun addMedia(path: String) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))

    fun texts(view: View): List<String> = if (view is ViewGroup) {
        (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    } else {
        listOfNotNull((view as? TextView)?.text?.toString())
    }

    /** Runs the main looper until [done], for at most a minute. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Loads the service page (Robolectric runs no script: the test reports what the framework's
     * script would) and, once the packages are injected, reports the service ready.
     */
    fun startService(activity: FinAppHomeActivity): Pair<WebView, IBridge> {
        val loader = activity.finAppletContainer.loader
        idleUntil { loader.currentFinAppletState.getName() == "ServiceLoadingState" }
        val service = activity.finAppletContainer.appletController.navigator.getChildAt(0) as WebView
        shadowOf(service).webViewClient.onPageFinished(service, shadowOf(service).lastLoadedUrl)
        idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("__framework.register") }
        val bridge = shadowOf(service).getJavascriptInterface(IBridge.NAME) as IBridge
        bridge.publish("custom_event_serviceStart", "{}", "[]")
        bridge.publish("custom_event_serviceReady", "{}", "[]")
        idleUntil { activity.finAppletContainer.foregroundPage != null }
        return service to bridge
    }

    /** [appId] started, its service ready and its first page loaded. */
    fun startAtFirstPage(appId: String): Triple<FinAppHomeActivity, WebView, IBridge> {
        val activity = launch(appId)
        val (service, bridge) = startService(activity)
        loadPage(activity.finAppletContainer.foregroundPage!!.pageWebView, service)
        return Triple(activity, service, bridge)
    }

    /** Runs [action] and the main looper until a script with [text] is evaluated; returns the scripts since. */
    fun awaitJs(text: String, action: () -> Unit): String {
        val from = ScriptLogWebView.scripts.size
        action()
        idleUntil { ScriptLogWebView.scripts.drop(from).any { text in it } }
        val seen = ScriptLogWebView.scripts.drop(from).joinToString("\n")
        assertTrue("no $text in $seen", text in seen)
        return seen
    }

    /** The frame of [page] reports ready, gets its page file, and reports it loaded. */
    fun loadPage(page: PageWebView, service: WebView): String {
        val pageBridge = shadowOf(page).getJavascriptInterface("FinChatNativeBridge") as PageWebViewBridge
        pageBridge.publish("custom_event_viewReady", "{}", "[${page.viewId}]")
        idleUntil { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("injectHtml") }
        val html = shadowOf(page).lastEvaluatedJavascript
        shadowOf(service).lastEvaluatedJavascriptCallback?.onReceiveValue("null")
        pageBridge.publish("custom_event_DOMContentLoaded", "{}", "[${page.viewId}]")
        shadowOf(Looper.getMainLooper()).idle()
        return html
    }
}
