package storeserver

import android.util.Base64
import app.bridge.FinAppAIDLRouter
import app.store.AppletInfoLoader
import app.store3.StoreProvider
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.client.takeAppletRecord
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiError
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storeserver.AppletRun.idleUntil
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The network APIs of the sample applet, against servers on 127.0.0.1, within its domain lists. */
class NetworkApiTest : AppletTest() {

    private val web = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val api = "http://127.0.0.1:${web.port}/api/"
    private lateinit var activity: FinAppHomeActivity
    private lateinit var bridge: IBridge
    private var id = 0

    /** Starts the applet, with the domain lists the store serves it (http and ws on 127.0.0.1). */
    @Before
    fun start() {
        activity = AppletRun.launch("demo-applet")
        bridge = AppletRun.startService(activity).second
    }

    private fun call(name: String, param: String): JSONObject {
        val head = "javascript:ServiceJSBridge.invokeCallbackHandler(${++id},"
        bridge.invoke(name, param, "$id")
        idleUntil { ScriptLogWebView.scripts.any { it.startsWith(head) } }
        return JSONObject(ScriptLogWebView.scripts.first { it.startsWith(head) }.removePrefix(head).removeSuffix(")"))
    }

    private fun events(name: String) = ScriptLogWebView.scripts
        .filter { it.startsWith("javascript:ServiceJSBridge.subscribeHandler('$name',") }
        .map { JSONObject(it.substringAfter(',').substringBeforeLast(',')) }

    private fun event(name: String, match: (JSONObject) -> Boolean) =
        idleUntil { events(name).any(match) }.let { events(name).first(match) }

    @After
    fun stop() = web.shutdown()

    @Test
    fun requestsReachOnlyTheDomainList() {
        web.enqueue(MockResponse().setBody("hello").addHeader("X-Answer", "42"))
        val got = call("request", """{"url":"${api}get","header":{"X-Asked":"yes"},"taskId":"r1"}""")
        assertEquals(listOf(200, "hello", "42"), listOf(got["statusCode"], got["data"], got.getJSONObject("header")["X-Answer"]))
        assertEquals("42", event("onTaskHeadersReceived") { it["taskId"] == "r1" }.getJSONObject("header")["X-Answer"])
        assertEquals("yes", web.takeRequest().getHeader("X-Asked"))

        web.enqueue(MockResponse().setResponseCode(201).setBody("made"))
        val posted = call("request", """{"url":"${api}post","method":"POST","data":"{\"a\":1}","header":{"content-type":"application/json"}}""")
        assertEquals(listOf(201, "made"), listOf(posted["statusCode"], posted["data"]))
        val sent = web.takeRequest()
        assertEquals(listOf("POST", "{\"a\":1}", "application/json; charset=utf-8"),
            listOf(sent.method, sent.body.readUtf8(), sent.getHeader("Content-Type")))

        val refused = call("request", """{"url":"http://localhost:${web.port}/private"}""")
        assertEquals("request:fail url not in domain list", refused["errMsg"])
        assertEquals(2, web.requestCount)
    }

    @Test
    fun aReleaseStartByCodeAfterATrialStartKeepsTheDomainLists() {
        closeApplets() // the start of @Before ends first
        val app = RuntimeEnvironment.getApplication()
        val store = FinAppClient.getFinAppConfig()!!.finStoreConfigs[0]
        // A trial start: the store's info by code, the type screen, then the applet, whose record is kept.
        var trial: FinApplet? = null
        AppletInfoLoader(app, FinAppClient.getFinAppConfig()!!, store).fetchAppletByCode("demo-applet-code", "trial", "", null, { trial = it }, {})
        idleUntil { trial != null }
        FinAppletTypeInfoActivity.start(app, FinAppInfo().apply {
            appId = "demo-applet"; appType = "trial"; finStoreConfig = store; takeAppletRecord(trial!!)
        }, false, true)
        Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        AppletRun.startRequested()
        idleUntil { StoreProvider.getOrCreate(app).appletStore.load("demo-applet")?.appletType == "trial" }
        closeApplets()

        // A release start by code, from that record.
        val info = StartAppletDecryptInfo().apply { appId = "demo-applet"; codeId = "demo-applet-code"; type = "release" }
        FinAppAIDLRouter.startAppletFromDecryptInfoBasic(app, info, null, store, System.currentTimeMillis(), false, true, null, false)
        activity = AppletRun.startRequested()
        bridge = AppletRun.startService(activity).second
        web.enqueue(MockResponse().setBody("hello"))
        val got = call("request", """{"url":"${api}get"}""")
        assertEquals(got.toString(), 200, got.opt("statusCode"))
        assertEquals("request:fail url not in domain list", call("request", """{"url":"http://localhost:${web.port}/private"}""")["errMsg"])
        assertEquals(1, web.requestCount)
    }

    @Test
    fun aGatewayPageInsteadOfTheStoreIsReportedAsAnError() {
        val config = FinAppClient.getFinAppConfig()!!
        val store = Gson().let { it.fromJson(it.toJson(config.finStoreConfigs[0]), FinStoreConfig::class.java) }
        store.apiServer = "http://127.0.0.1:${web.port}"
        web.enqueue(MockResponse().setResponseCode(502).setBody("Bad Gateway"))
        var error: ApiError? = null
        AppletInfoLoader(RuntimeEnvironment.getApplication(), config, store).fetchAppletByCode("demo-applet-code", "release", "", null, {}, { error = it })
        idleUntil { error != null }
        assertEquals(502, error!!.httpStatusCode)
    }

    @Test
    fun downloadsGoToTheTempFolderAbortStopsOneAndUploadSendsTheFile() {
        web.enqueue(MockResponse().setBody("file body").addHeader("Content-Type", "text/plain"))
        val got = call("downloadFile", """{"url":"${api}a.txt","taskId":"d1"}""")
        val file = File(activity.finAppletContainer.appConfig.getMiniAppTempPathWithUserId(activity),
            got.getString("tempFilePath").removePrefix("finfile://"))
        assertEquals("file body", file.readText())
        val progress = events("onTaskProgressUpdate").filter { it["taskId"] == "d1" }
        assertEquals(listOf(100L, 9L), progress.last().let { listOf(it.getLong("progress"), it.getLong("totalBytesWritten")) })

        web.enqueue(MockResponse().setBody(Buffer().write(ByteArray(64 * 1024))).throttleBody(1024, 100, TimeUnit.MILLISECONDS))
        bridge.invoke("downloadFile", """{"url":"${api}big","taskId":"d2"}""", "99")
        event("onTaskProgressUpdate") { it["taskId"] == "d2" }
        bridge.invoke("taskAbort", """{"type":"downloadFile","taskId":"d2"}""", "98")
        idleUntil { ScriptLogWebView.scripts.any { it.contains("invokeCallbackHandler(99,") } }
        assertTrue(ScriptLogWebView.scripts.last { it.contains("invokeCallbackHandler(99,") }.contains("downloadFile:fail"))

        web.enqueue(MockResponse().setBody("stored"))
        val up = call("uploadFile", """{"url":"${api}up","filePath":"${got["tempFilePath"]}","name":"doc","formData":{"user":"ann"}}""")
        assertEquals(listOf(200, "stored"), listOf(up["statusCode"], up["data"]))
        web.takeRequest(); web.takeRequest()
        val form = web.takeRequest().body.readUtf8()
        assertTrue(form, form.contains("name=\"user\"\r\nContent-Length: 3\r\n\r\nann") &&
            form.contains("name=\"doc\"; filename=\"${file.name}\"") && form.contains("file body"))
        // A "file:" path to the host's own private files is refused.
        val own = File(activity.filesDir, "own.txt").apply { writeText("own") }
        assertEquals("uploadFile:fail", call("uploadFile", """{"url":"${api}up","filePath":"file:${own.path}","name":"doc"}""")["errMsg"])
    }

    @Test
    fun aWebSocketEchoesTextAndBytesAndClosesWithItsCode() {
        var closedWith = 0
        web.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.send(bytes) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closedWith = code; webSocket.close(code, reason) }
        }))
        val state = "onSocketTaskStateChange"
        call("createSocketTask", """{"url":"ws://127.0.0.1:${web.port}/api/ws","socketId":"s1"}""")
        event(state) { it["state"] == "open" }
        call("sendSocketMessage", """{"socketId":"s1","data":"hi"}""")
        event(state) { it["state"] == "message" && it["data"] == "hi" }
        val bytes = Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        call("sendSocketMessage", """{"socketId":"s1","data":"$bytes","isBase64":true}""")
        event(state) { it["state"] == "message" && it["data"] == bytes && it.optBoolean("isBase64") }

        assertEquals("closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999",
            call("closeSocket", """{"socketId":"s1","code":1001}""")["errMsg"])
        assertEquals("closeSocket:ok", call("closeSocket", """{"socketId":"s1","code":3001,"reason":"done"}""")["errMsg"])
        val closed = event(state) { it["state"] == "close" }
        assertEquals(listOf(3001, "done"), listOf(closed["code"], closed["reason"]))
        idleUntil { closedWith != 0 }
        assertEquals(3001, closedWith)

        // A connect to a closed port always tells its error, and frees its id for the next one.
        val closedPort = ServerSocket(0).run { close(); localPort }
        repeat(15) { n ->
            assertEquals("createSocketTask:ok", call("createSocketTask", """{"url":"ws://127.0.0.1:$closedPort/","socketId":"s2"}""")["errMsg"])
            idleUntil { events(state).count { it["socketId"] == "s2" && it["state"] == "error" } > n }
        }
        assertEquals(15, events(state).count { it["socketId"] == "s2" && it["state"] == "error" })
    }

    @Test
    fun aTcpSocketConnectsSendsAndCloses() {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        var received = ""
        thread {
            server.accept().use { peer ->
                val buf = ByteArray(4).also { peer.getInputStream().read(it) }
                peer.getOutputStream().write(buf)
                // What came, then the end of the stream (-1) once the applet closes.
                received = String(buf) + peer.getInputStream().read()
            }
        }
        val state = "onTCPSocketStateChange"
        call("createTCPSocket", """{"socketId":"t1"}""")
        call("connectTCPSocket", """{"socketId":"t1","address":"127.0.0.1","port":${server.localPort}}""")
        event(state) { it["state"] == "connect" }
        val ping = Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP)
        call("sendTCPMessage", """{"socketId":"t1","message":"$ping"}""")
        event(state) { it["state"] == "message" && it["message"] == ping }
        // A message that is missing or not Base64 is refused.
        assertEquals(listOf("sendTCPMessage:fail message is null", "sendTCPMessage:fail message is not valid Base64"),
            listOf(call("sendTCPMessage", """{"socketId":"t1"}"""), call("sendTCPMessage", """{"socketId":"t1","message":"a"}""")).map { it["errMsg"] })
        assertEquals("closeTCPSocket:ok", call("closeTCPSocket", """{"socketId":"t1"}""")["errMsg"])
        event(state) { it["state"] == "close" }
        idleUntil { received.isNotEmpty() }
        assertEquals("ping-1", received)
        server.close()
    }
}
