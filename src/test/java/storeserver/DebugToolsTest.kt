package storeserver

import android.app.AlertDialog
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.bridge.FinAppAIDLRouter
import app.bridge.FinAppProcessPool
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import debug.console.BranoRiaButtonView
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import storeserver.AppletRun.idleUntil
import java.io.IOException
import java.net.InetAddress
import java.time.Duration
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The remote debug relay of a remoteDebug launch, and the debug console's floating button. The
 * device's local sockets are played by TCP sockets on 127.0.0.1.
 */
@Config(shadows = [TcpLocalSocket::class, TcpLocalServerSocket::class])
class DebugToolsTest : AppletTest() {

    @Test
    fun remoteDebugRelaysUntilTheServerCloses() {
        val received = CopyOnWriteArrayList<String>()
        var socket: WebSocket? = null
        val debugServer = MockWebServer()
        debugServer.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) { received += text }
        }))
        debugServer.start(InetAddress.getByName("127.0.0.1"), 0)
        val info = StartAppletDecryptInfo().apply {
            appId = "demo-applet"; codeId = "demo-applet"; type = "remoteDebug"
            debugInfo = "{\"channelId\":\"ch-1\",\"serverUrls\":[\"ws://127.0.0.1:${debugServer.port}/\"]}"
        }
        val app = RuntimeEnvironment.getApplication()
        FinAppAIDLRouter.startAppletFromDecryptInfo(app, info, null, FinAppClient.getFinAppConfig()!!.finStoreConfigs[0],
            System.currentTimeMillis(), isSingleTask = false, isSingleProcess = true, schemes = null,
            hideMiniProgramCloseButton = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val activity = AppletRun.startRequested()

        idleUntil { received.isNotEmpty() }
        assertTrue(received[0], received[0].contains("ch-1"))
        // A CDP command for the network target reaches the local inspector; its answer comes back.
        socket!!.send("{\"type\":0,\"data\":{\"target\":\"network\",\"data\":{\"id\":7,\"method\":\"Network.enable\"}}}")
        idleUntil { received.size > 1 }
        assertTrue(received.last(), received.last().contains("\"target\":\"network\"") && received.last().contains("\"id\":7"))

        socket!!.close(1000, "bye")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK closes the applet, then ends its run in the pool.
        assertNotNull(FinAppProcessPool.getFinAppProcess("demo-applet"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil { FinAppProcessPool.getFinAppProcess("demo-applet") == null }
        assertNull(FinAppProcessPool.getFinAppProcess("demo-applet"))
        debugServer.shutdown()
    }

    @Test
    fun consoleButtonDragsAndOpensTheConsole() {
        val config = FinAppClient.getFinAppConfig()!!
        config.appletDebugMode = FinAppConfig.AppletDebugMode.appletDebugModeEnable
        try {
            val activity = AppletRun.launch("demo-applet")
            val (service, bridge) = AppletRun.startService(activity)
            AppletRun.loadPage(activity.finAppletContainer.pageManager.currentPage.currentPageCore.pageWebView, service)
            bridge.invoke("initBranoRia", "{}", "9")
            idleUntil { shadowOf(service).lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler(9,") }
            assertTrue(shadowOf(service).lastEvaluatedJavascript!!.contains("initBranoRia:ok"))
            val view = activity.finAppletContainer.floatingView.getView() as BranoRiaButtonView
            val button = view.branoRiaBtn
            idleUntil { button.visibility == View.VISIBLE && button.width > 0 }
            assertTrue(view.isShown)

            val x = button.left + button.width / 2f
            val y = button.top + button.height / 2f
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 30, y - 15, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 200, y - 200, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 200, y - 200, 0))
            val lp = button.layoutParams as FrameLayout.LayoutParams
            assertEquals(android.view.Gravity.BOTTOM, lp.gravity)
            assertNotEquals(0, lp.leftMargin)

            // The console claims the service's log lines and shows them.
            bridge.publish("custom_event_H5_LOG_MSG", "{\"msg\":\"hello console\"}", "[]")
            button.performClick()
            assertEquals(View.VISIBLE, view.branoRiaWebView!!.visibility)
            assertEquals(View.GONE, button.visibility)
            assertTrue(shadowOf(view.branoRiaWebView).lastLoadDataWithBaseURL.data.contains("hello console"))
        } finally {
            config.appletDebugMode = null
        }
    }
}

/** A local server socket: its name maps to the port of a TCP server on 127.0.0.1. */
@Implements(LocalServerSocket::class)
class TcpLocalServerSocket {
    private lateinit var server: ServerSocket

    @Implementation
    protected fun __constructor__(name: String) {
        server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        ports[name] = server.localPort
    }

    @Implementation
    protected fun accept(): LocalSocket =
        LocalSocket().also { Shadow.extract<TcpLocalSocket>(it).socket = server.accept() }

    companion object {
        val ports = mutableMapOf<String, Int>()
    }
}

/** A local socket, connected over TCP to the server of its name. */
@Implements(LocalSocket::class)
class TcpLocalSocket {
    var socket = Socket()

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) = socket.connect(InetSocketAddress("127.0.0.1",
        TcpLocalServerSocket.ports[endpoint.name] ?: throw IOException("no socket ${endpoint.name}")))

    @Implementation protected fun getInputStream() = socket.getInputStream()
    @Implementation protected fun getOutputStream() = socket.getOutputStream()
    @Implementation protected fun setSoTimeout(n: Int) { socket.soTimeout = n }
    @Implementation protected fun getSoTimeout() = socket.soTimeout
    @Implementation protected fun isConnected() = socket.isConnected
    @Implementation protected fun isClosed() = socket.isClosed
    @Implementation protected fun isInputShutdown() = socket.isInputShutdown
    @Implementation protected fun isOutputShutdown() = socket.isOutputShutdown
    @Implementation protected fun shutdownInput() = socket.shutdownInput()
    @Implementation protected fun shutdownOutput() = socket.shutdownOutput()
    @Implementation protected fun close() = socket.close()
}
