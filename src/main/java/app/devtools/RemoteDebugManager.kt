/*
 * Relays Chrome DevTools Protocol traffic between a remote debug server and the app's local
 * WebView debugging endpoints. connect opens a WebSocket to every server URL and keeps the first
 * one that opens, plus an inspector socket on the local network page. WebView attach and detach
 * calls look the page up by title and open dom or runtime page sockets. Text from local sockets is
 * wrapped and sent to the server; server messages are routed back by their target. All state lives
 * in one singleton, and its socket fields are changed on the main thread through runOnMainThread,
 * except in connect, disconnect and closeDomSocket.
 */
package app.devtools

import android.app.Dialog
import android.os.RemoteException
import android.webkit.WebView
import cdp.CdpEvent
import channel.ChannelCodec
import com.syvonix.lib.applet.main.AppContextHolder
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.widget.AppletDialog
import com.syvonix.xlog.FLog
import config.ServerConfig
import console.ConsoleInstaller
import app.display.StringUtils
import json.ObjectMapper
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import protocol.Envelope
import protocol.Payload
import app.ids.StringIds
import app.util.MainThread

/**
 * 远程调试：在调试服务器与本地 WebView 调试端口之间双向转发消息。
 *
 * - serverSocket：与调试服务器的连接
 * - runtimeSocket / domSocket：本地调试页面的连接（Network.* 消息不转发）
 * - networkSocket：本地 _ide_remote 的 inspector 连接
 */
internal object RemoteDebugManager {

    /**
     * Lazily built; turns outgoing Envelope objects into JSONObject so they can be sent as text.
     */
    private val objectMapper : ObjectMapper by lazy { ObjectMapper() }

    /**
     * Set at the start of connect, even when its arguments are invalid, so the error dialog has an
     * activity to attach to; cleared by disconnect.
     */
    private var activity : FinAppHomeActivity? = null

    private val appContext : FinAppContext?
        get() = activity?.getAppContext()

    /**
     * Set only in attachServerSocket, after the channel id frame was sent. While null, every
     * forward to the server is skipped.
     */
    private var serverSocket : WebSocket? = null
    private var networkSocket : WebSocket? = null
    private var domSocket : WebSocket? = null
    private var runtimeSocket : WebSocket? = null
    private var exitDialog : Dialog? = null

    /**
     * Gate for the public entry points. It is true only between a valid connect and the next
     * disconnect.
     */
    private var enabled : Boolean = false

    /**
     * Created again on each valid connect and dropped on disconnect. While null, every local
     * socket or page-list request silently does nothing.
     */
    private var localSocketProvider: LocalSocketAddressProvider? = null

    /**
     * Used only for the remote server sockets. Local page sockets use createHttpClient instead,
     * which sets no timeouts or ping interval.
     */
    private val okHttpClient : OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Assigned in connect only after validation. It is read when a server socket opens and when
     * channel messages arrive, both of which follow a valid connect.
     */
    private lateinit var channelId : String

    /**
     * Server sockets that are still connecting. The first to open wins and the others are
     * cancelled. If it empties with no winner, the server is reported unavailable.
     */
    private val pendingSockets = mutableListOf<WebSocket>()

    // WebView 调试是否已初始化（只做一次）
    private var webDebuggingEnabled : Boolean = false
    // 当前已连接 dom 通道的 webViewId
    private var currentWebViewId : String? = null

    private val localSocketAddressProvider: LocalSocketAddressProvider?
        get() = localSocketProvider

    /**
     * Argument checks run before enabled is set. The dialog they trigger calls disconnect, which
     * returns at once because enabled is still false.
     */
    fun connect(activity: FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) {
        this.activity = activity
        if(channelId == null) {
            FLog.e("RemoteDebugManager", "channelId is null!")
            showInvalidChannelDialog()
            return
        }
        if (serverUrls.isNullOrEmpty()) {
            FLog.e("RemoteDebugManager", "serverUrls is null or empty!")
            showInvalidChannelDialog()
            return
        }
        // Must be set before the connectServerSocket calls, which return early while it is false.
        enabled = true
        pendingCleanup?.let { MainThread.getMainHandler2().removeCallbacks(it) }
        this.channelId = channelId
        // Must exist before connectNetworkSocket below, which does nothing without a provider.
        this.localSocketProvider = LocalSocketAddressProvider()
        if (!webDebuggingEnabled) {
            // ★ 让 Chrome DevTools Frontend 能 inspect WebView
            WebView.setWebContentsDebuggingEnabled(true)
            ConsoleInstaller.install(activity.applicationContext)
            webDebuggingEnabled = true
        }
        // A live inspector socket is kept across repeated connects. It is only opened when none
        // exists.
        if(networkSocket == null) {
            connectNetworkSocket()
        }
        // 同时连接所有 serverUrl，最先建立的连接生效
        serverUrls.forEach { url ->
            connectServerSocket(url)
        }
    }

    /**
     * WebView 加入时调用：按标题匹配调试页面，并连接其 dom 通道。
     * 若 webViewId 与当前一致，则什么都不做。
     */
    fun onWebViewAttached(webViewId: String) {
        // Calls before connect or after disconnect are ignored.
        if (!enabled) return
        // currentWebViewId changes only after a matching page is found. If no title matches, the
        // dom socket stays closed and no id is kept.
        if (webViewId == currentWebViewId) return
        // 先断开旧 dom
        closeDomSocket()

        // The callback runs on an OkHttp thread. The socket and currentWebViewId changes are
        // posted to the main thread.
        fetchDebugPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val jsonArray = JSONArray(result)
                val size = jsonArray.length()
                for (index in 0 until size) {
                    val jsonObject = jsonArray.optJSONObject(index) ?: continue
                    val title = jsonObject.optString("title")
                    // Page titles are compared to the webViewId exactly. Only the first matching
                    // page is used, because of the break.
                    if(title == webViewId) {
                        runOnMainThread {
                            val pageId = jsonObject.optString("id")
                            connectPageSocket("dom", pageId)
                            // Set after connectPageSocket, since connectPageSocket calls
                            // closeDomSocket, which clears this field.
                            currentWebViewId = webViewId
                            // Sent right away, so its delivery does not depend on the new dom
                            // socket having opened yet.
                            notifyDomDocumentUpdated()
                        }
                        break
                    }
                }
            }
        })
    }

    /**
     * 按标题匹配调试页面，并连接其 runtime 通道。
     */
    fun onWebViewDetached(webViewId: String) {
        // The old runtime socket is closed before the lookup. If no title matches, no runtime
        // socket remains.
        if (!enabled) return
        closeRuntimeSocket()
        fetchDebugPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val jsonArray = JSONArray(result)
                val size = jsonArray.length()
                for (index in 0 until size) {
                    val jsonObject = jsonArray.optJSONObject(index) ?: continue
                    val title = jsonObject.optString("title")
                    if(title == webViewId) {
                        runOnMainThread {
                            val pageId = jsonObject.optString("id")
                            connectPageSocket("runtime", pageId)
                        }
                        break
                    }
                }
            }
        })
    }

    // 关闭旧 dom socket
    private fun closeDomSocket() {
        // 1000 is the normal-closure status code of the WebSocket protocol.
        domSocket?.close(1000, "close")
        domSocket = null
        // Cleared together with the socket, so the next attach for the same id is not skipped.
        currentWebViewId = null
    }

    // 关闭旧 runtime socket
    private fun closeRuntimeSocket() {
        runtimeSocket?.close(1000, "close")
        runtimeSocket = null
    }

    /**
     * A second call, or a call before connect, returns without doing anything.
     */
    fun disconnect() {
        if(!enabled) {
            return
        }
        exitDialog?.dismiss()
        exitDialog = null
        activity = null
        localSocketProvider = null
        // Candidates still connecting are cancelled instead of closed, since they never opened.
        pendingSockets.forEach { socket ->
            FLog.i("RemoteDebugManager", "cancel connecting serverSocket:${socket.request().url()}")
            socket.cancel()
        }
        pendingSockets.clear()
        closeNetworkSocket()
        closeDomSocket()
        closeServerSocket()
        closeRuntimeSocket()
        // Cleared last, so callbacks that arrive later see the manager as disabled.
        enabled = false
    }

    private fun showInvalidChannelDialog() {
        showDialog(StringIds.finIdeAlertInvalidChannel)
    }


    private fun showDebugDisconnectedDialog() {
        showDialog(StringIds.finIdeAlertDebugDisconnect)
    }

    private fun showServerUnavailableDialog() {
        showDialog(StringIds.finIdeAlertServerUnavailable)
    }

    /**
     * Every failure path ends here. If an exit dialog is already showing, repeated failures add
     * nothing. Otherwise the session is torn down before the dialog is built.
     */
    private fun showDialog(titleResId: Int) {
        activity?.let { finAppHomeActivity ->
            if(exitDialog != null && exitDialog?.isShowing == true) {
                return
            }
            // disconnect clears activity, but the activity captured by let is still used for the
            // dialog below.
            disconnect()
            var message = finAppHomeActivity.getString(StringIds.remoteDebugConfirmExit)
            // The confirm-exit text has its applet placeholder replaced with the configured applet
            // wording.
            message = StringUtils.replaceApplet(message, AppContextHolder.getAppConfig().getAppletText())
            AppletDialog(finAppHomeActivity).apply {
                exitDialog = this
                setMaxHeight(Int.MAX_VALUE)
                setTitle(titleResId)
                setMessage(message)
                setPositiveButton(
                    StringIds.finIdeOk,
                    object : AppletDialog.ConfirmCallback {
                        override fun onConfirm(text: String?, isChecked: Boolean) {
                            // On confirm, the applet closes after 250 ms. One second later, the
                            // host process is asked over AIDL to finish the running applet by its
                            // appId.
                            MainThread.getMainHandler2().postDelayed(Runnable {
                                finAppHomeActivity.closeApplet()
                                MainThread.getMainHandler2().postDelayed({
                                    finAppHomeActivity.invokeAidlServerApi("finishRunningApplet") {
                                        try {
                                            it.finishRunningApplet(finAppHomeActivity.appContext.appId)
                                        } catch (e: RemoteException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }, 1000)
                            }, 250)
                        }
                    },
                )
                setNegativeButton(StringIds.finIdeCancel, null)
                // Clearing the field lets a later failure show a new dialog.
                setOnDismissListener {
                    exitDialog = null
                }
                // The user must choose one of the buttons; the dialog cannot be dismissed in other
                // ways.
                setCancelable(false)
                show()
            }
        }
    }

    private fun closeNetworkSocket() {
        networkSocket?.close(1000, "close")
        networkSocket = null
    }

    private fun closeServerSocket() {
        serverSocket?.close(1000, "close")
        serverSocket = null
    }

    private var pendingCleanup : Runnable? = null

    /**
     * Runs the block inline when already on the main thread; otherwise it is posted to the main
     * handler.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (!MainThread.isMainThread()) {
            MainThread.getMainHandler2().post(block)
        } else {
            block()
        }
    }

    /** 通知 DevTools 前端刷新整个 DOM 树 */
    private fun notifyDomDocumentUpdated() {
        FLog.i("RemoteDebugManager", "notifyDomDocumentUpdated")
        // The event has a null id and null params, and is addressed to the dom target as if a page
        // had sent it.
        val payload = Envelope(
            Payload(
                "dom",
                CdpEvent(null, "DOM.documentUpdated", null)
            )
        )
        val request = objectMapper.convertValue(payload, JSONObject::class.java).toString()
        // When no server socket is attached yet, nothing is sent and the log shows null.
        val success = serverSocket?.send(request)
        FLog.i("RemoteDebugManager", "sent to server:${request} \n$success")
    }

    private fun connectNetworkSocket() {
        closeNetworkSocket()
        // The page id comes from server config. The provider turns it into an inspector URL.
        val pageId = ServerConfig.get("_ide_remote")
        localSocketAddressProvider?.let { socketAddressProvider ->
            val url = socketAddressProvider.buildUrl(pageId, "inspector", null, null)
            FLog.i("RemoteDebugManager", "connectToNetworkSocket")
            networkSocket = createHttpClient(socketAddressProvider)
                .newWebSocket(
                    Request.Builder()
                        .url(url)
                        .build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            FLog.i("RemoteDebugManager", "networkSocket onOpen")
                        }

                        // Every text frame from the inspector is forwarded under the network
                        // target, with no method filter. Text that is not JSON makes the
                        // JSONObject constructor throw.
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            FLog.i("RemoteDebugManager", "networkSocket onMessage:$text")
                            val payload = Envelope(
                                Payload(
                                    "network",
                                    JSONObject(text)
                                )
                            )
                            val request = objectMapper.convertValue(payload, JSONObject::class.java).toString()
                            val success = serverSocket?.send(request)
                            FLog.i("RemoteDebugManager", "sent to server:${request} \n$success")
                        }

                        // Binary frames from local sockets are only logged, never forwarded.
                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            FLog.i("RemoteDebugManager", "networkSocket onMessage bytes:$bytes")
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            FLog.i("RemoteDebugManager", "networkSocket onClosing code:$code, reason:$reason")
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            FLog.i("RemoteDebugManager", "networkSocket onClosed code:$code, reason:$reason")
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            FLog.e("RemoteDebugManager", "networkSocket onFailure error:$t, response:$response")
                        }
                    },
                )
        }
    }

    /**
     * @param target 页面类型，例如 `"runtime"`/`"dom"`
     * @param pageId 调试页面 id（页面列表中的 `id`）
     */
    private fun connectPageSocket(target: String, pageId: String) {
        // This label only prefixes log lines. Any target other than runtime is logged and stored
        // as dom.
        val tag = if("runtime" == target) { "runtimeSocket" } else { "domSocket" }
        // This local name hides the channelId field. The host is the WebView devtools socket name
        // built from this process id, the same one fetchDebugPageList queries.
        val channelId = "webview_devtools_remote_${android.os.Process.myPid()}"
        localSocketAddressProvider?.let { socketAddressProvider ->
            val url = socketAddressProvider.buildUrl(channelId, "devtools", "page", pageId)
            FLog.i("RemoteDebugManager", "connectToSocket($target) pageId=$pageId")
            val webSocket = createHttpClient(socketAddressProvider)
                .newWebSocket(
                    Request.Builder()
                        .url(url)
                        .build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            FLog.i("RemoteDebugManager", "$tag onOpen")
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            FLog.i("RemoteDebugManager", "$tag onMessage:$text")
                            val cdp = JSONObject(text)
                            val method = cdp.optString("method")
                            // Network.* events from page sockets are dropped, so network traffic
                            // reaches the server only from the inspector socket.
                            if(method.startsWith("Network.")) {
                                // Network.* 消息不转发
                                return
                            }
                            val payload = Envelope(
                                Payload(
                                    target,
                                    cdp
                                )
                            )
                            val request = objectMapper.convertValue(payload, JSONObject::class.java).toString()
                            val success = serverSocket?.send(request)
                            FLog.i("RemoteDebugManager", "sent to server:${request} \n$success")
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            FLog.i("RemoteDebugManager", "$tag onMessage bytes:$bytes")
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            FLog.i("RemoteDebugManager", "$tag onClosing code:$code, reason:$reason")
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            FLog.i("RemoteDebugManager", "$tag onClosed code:$code, reason:$reason")
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // An EOFException is logged as an ordinary close rather than as an
                            // error.
                            if (t is EOFException) {
                                FLog.i("RemoteDebugManager", "$tag onFailure(EOF close)")
                            } else {
                                FLog.e("RemoteDebugManager", "$tag onFailure error:$t, response:$response")
                            }
                        }
                    },
                )
            // A previous socket for the same target is closed here before the new one is stored.
            when(target) {
                "runtime" -> { closeRuntimeSocket(); runtimeSocket = webSocket }
                else -> { closeDomSocket(); domSocket = webSocket }
            }
        }
    }

    /**
     * 获取本地 WebView 调试页面列表（json）。
     */
    private fun fetchDebugPageList(callback: FinSimpleCallback<String>) {
        // The page list is fetched as HTTP from the json path of the same devtools socket that
        // connectPageSocket uses.
        val host = "webview_devtools_remote_${android.os.Process.myPid()}"
        localSocketAddressProvider?.let { provider ->
            val url = provider.buildUrl(host, "json", null, null)
            val request = Request.Builder()
                .url(url)
                // 把 Host 头置空
                .header("Host", "")
                .build()
            // When the provider is null, no request is made and the callback is never invoked.
            createHttpClient(provider)
                .newCall(request)
                .enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            FLog.e("RemoteDebugManager", "getDebugPageList onFailure error:$e")
                            // Callers only override onSuccess, so error reports go to
                            // FinSimpleCallback's default handling.
                            callback.onError(0, e.toString())
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val json = response.body()?.string()
                            // A null or empty body is reported as an error with code 0, like a
                            // transport failure.
                            if(json.isNullOrEmpty()) {
                                callback.onError(0, "json is null or empty")
                            } else {
                                callback.onSuccess(json)
                            }
                        }
                    },
                )
        }
    }

    /**
     * Each call adds one candidate. Calls that arrive after disconnect are ignored.
     */
    private fun connectServerSocket(url: String) {
        if(!enabled) {
            return
        }
        // This only closes an attached socket. Sockets still listed in pendingSockets are left
        // running.
        closeServerSocket()
        FLog.i("RemoteDebugManager", "connectToServerSocket url:$url")
        // A URL that OkHttp cannot parse never becomes a candidate. It shows the unavailable
        // dialog only when, by the time the posted check runs, no other candidate is still
        // pending.
        val request = try {
            Request.Builder()
                .url(url)
                .build()
        } catch(e: Exception) {
            e.printStackTrace()
            FLog.e("RemoteDebugManager", "connectToServerSocket error:$e")
            MainThread.getMainHandler2().post {
                if(pendingSockets.isEmpty()) {
                    showServerUnavailableDialog()
                }
            }
            return
        }
        val webSocket = okHttpClient
            .newWebSocket(
                request,
                object : WebSocketListener() {
                    // Opening is only a candidate win. attachServerSocket decides on the main
                    // thread whether this socket becomes the server connection.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        FLog.i("RemoteDebugManager", "serverSocket onOpen")
                        runOnMainThread {
                            attachServerSocket(webSocket)
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        FLog.i("RemoteDebugManager", "serverSocket onMessage:$text")
                        // This runs on the OkHttp reader thread, not the main thread.
                        handleServerMessage(text)
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        FLog.i("RemoteDebugManager", "serverSocket onMessage bytes:$bytes")
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        FLog.i("RemoteDebugManager", "serverSocket onClosing code:$code, reason:$reason")
                        runOnMainThread {
                            // Both onClosing and onClosed can fire. The identity check plus
                            // closeServerSocket make the second one a no-op, and sockets that lost
                            // the race never trigger the dialog.
                            if(webSocket == serverSocket) {
                                closeServerSocket()
                                showDebugDisconnectedDialog()
                            }
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        FLog.i("RemoteDebugManager", "serverSocket onClosed code:$code, reason:$reason")
                        runOnMainThread {
                            if(webSocket == serverSocket) {
                                closeServerSocket()
                                showDebugDisconnectedDialog()
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        FLog.e("RemoteDebugManager", "serverSocket:${url} onFailure error:$t, response:$response")
                        runOnMainThread {
                            // Example with URLs A and B: A fails and the list shrinks to [B]; if B
                            // also fails, the list is empty and the unavailable dialog appears
                            // once.
                            if (serverSocket == null) {
                                // 尚未建立主连接：从候选中移除
                                pendingSockets.remove(webSocket)
                                if (pendingSockets.isEmpty()) {
                                    showServerUnavailableDialog()
                                }
                            } else if(webSocket == serverSocket) {
                                // 主连接失败
                                closeServerSocket()
                                showDebugDisconnectedDialog()
                            }
                            // 主连接已建立且失败的是其他候选：不做处理
                        }
                    }
                },
            )
        // Added after newWebSocket returns; the list changes happen on the main thread only when
        // callbacks run there.
        pendingSockets += webSocket
    }

    /**
     * The first candidate to open wins. Later openings return here without being cancelled again.
     */
    private fun attachServerSocket(webSocket: WebSocket) {
        if(serverSocket != null) {
            return
        }
        pendingSockets.forEach { socket ->
            if(socket != webSocket) {
                FLog.i("RemoteDebugManager", "cancel connecting serverSocket:${socket.request().url()}")
                socket.cancel()
            }
        }
        pendingSockets.clear()
        // The first frame tells the server which channel this device joins. The socket is kept as
        // serverSocket only if the frame was queued.
        val text = ChannelCodec.encode(channelId)
        val success = webSocket.send(text)
        FLog.i("RemoteDebugManager", "serverSocket send:${text} \n$success")
        if(success) {
            serverSocket = webSocket
        } else {
            // When the send fails, serverSocket stays null. Cancelled candidates may then fail and
            // call this path again, but the showDialog guard keeps it to one dialog.
            showServerUnavailableDialog()
        }
    }

    /**
     * Messages are expected as {type, data}. Type 0 carries CDP and type 2 carries channel events.
     * A missing type reads as -1, and it and any other type are ignored.
     */
    private fun handleServerMessage(text: String) {
        val envelope = JSONObject(text)
        val type = envelope.optInt("type", -1)
        when (type) {
            0 -> handleCdpMessage(envelope)
            2 -> handleChannelMessage(envelope)
        }
    }

    /** 按 target 转发 CDP 消息到 dom / runtime / network */
    private fun handleCdpMessage(envelope: JSONObject) {
        // Expected shape: data.target names the local socket and data.data holds the raw CDP
        // object. A missing level drops the message.
        val data = envelope.optJSONObject("data") ?: return
        val cdp = data.optJSONObject("data") ?: return
        val cdpStr = cdp.toString()
        val target = data.optString("target")
        // The Network.* filter applies only to dom and runtime. Network commands go only to the
        // inspector socket, and unknown targets are dropped.
        when (target) {
            "dom" -> {
                val method = cdp.optString("method")
                if(!method.startsWith("Network.")) {
                    val success = domSocket?.send(cdpStr)
                    FLog.i("RemoteDebugManager", "write to domSocket:$cdpStr \n$success")
                }
            }
            "runtime" -> {
                val method = cdp.optString("method")
                if(!method.startsWith("Network.")) {
                    val success = runtimeSocket?.send(cdpStr)
                    FLog.i("RemoteDebugManager", "write to runtimeSocket:$cdpStr \n$success")
                }
            }
            "network" -> {
                val success = networkSocket?.send(cdpStr)
                FLog.i("RemoteDebugManager", "write to networkSocket:$cdpStr \n$success")
            }
        }
    }

    /** channel 消息：处理 peer 断开通知 */
    private fun handleChannelMessage(envelope: JSONObject) {
        // Only a peerSocketClosed event whose payload names this device's channel id triggers the
        // disconnect dialog; all other channel events are ignored.
        val data = envelope.optJSONObject("data") ?: return
        if(data.optString("event") != "peerSocketClosed") {
            return
        }
        val payload = data.optJSONObject("data") ?: return
        val targetChannelId = payload.optString("channelId")
        if(targetChannelId != channelId) {
            return
        }
        runOnMainThread {
            showDebugDisconnectedDialog()
        }
    }

    /**
     * Builds a client whose sockets and host lookups come from the provider, which acts as both
     * SocketFactory and Dns. This keeps the devtools host names off the normal network.
     */
    private fun createHttpClient(socketAddressProvider: LocalSocketAddressProvider): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(socketAddressProvider)
            .dns(socketAddressProvider)
            .build()
    }
}
