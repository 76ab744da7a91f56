package app.websocket

import app.util.OkHttpClientProvider
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The applet's WebSockets by socketId. Their open, message, error and close go to the service
 * JS as "onSocketTaskStateChange" {socketId, state, ...}.
 */
class SocketManager(private val activity: FinAppHomeActivity) {

    private val sockets = ConcurrentHashMap<String, WebSocket>()

    fun createSocketTask(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long
    ): String? {
        if (sockets.containsKey(socketId)) {
            return "createSocketTask:fail socket $socketId already exists"
        }
        val request = Request.Builder().url(url)
        OkHttpClientProvider.parseHeaders(header).forEach { (k, v) -> request.header(k, v) }
        if (!protocols.isNullOrEmpty()) {
            request.header("Sec-WebSocket-Protocol", protocols.joinToString(","))
        }
        val client = activity.appContext.okHttpUtil.getClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
        // The listener's checks take this lock too, so none runs before the socket is registered.
        synchronized(sockets) { sockets[socketId] = client.newWebSocket(request.build(), Listener(socketId)) }
        return null
    }

    fun sendText(socketId: String, text: String): String? =
        send(socketId) { it.send(text) }

    fun sendByteString(socketId: String, bytes: ByteString): String? =
        send(socketId) { it.send(bytes) }

    private fun send(socketId: String, send: (WebSocket) -> Boolean): String? {
        val socket = sockets[socketId] ?: return "sendSocketMessage:fail socket $socketId not found"
        // False when the socket is closing or its outgoing buffer is full.
        return if (send(socket)) null else "sendSocketMessage:fail socket $socketId is not writable"
    }

    fun closeSocket(socketId: String, code: Int, reason: String): String? {
        val socket = sockets[socketId] ?: return "closeSocket:fail socket $socketId not found"
        return try {
            if (socket.close(code, reason)) null else "closeSocket:fail socket $socketId is closing"
        } catch (e: IllegalArgumentException) {
            // A reason over 123 bytes.
            "closeSocket:fail ${e.message}"
        }
    }

    /** Tells the service once that the socket closed, and forgets it. */
    fun onSocketClosed(socketId: String, event: SocketCloseEvent) {
        if (sockets.remove(socketId) != null) {
            notify(socketId, "close") { put("code", event.code).put("reason", event.reason) }
        }
    }

    fun release() {
        // Forgotten first, so that the failures the cancel brings are not reported.
        val all = sockets.values.toList()
        sockets.clear()
        all.forEach { it.cancel() }
    }

    private fun notify(socketId: String, state: String, fill: JSONObject.() -> Unit = {}) {
        val json = JSONObject().put("socketId", socketId).put("state", state).apply(fill).toString()
        activity.runOnUiThread { activity.subscribeHandler("onSocketTaskStateChange", json, 0, null) }
    }

    private inner class Listener(private val socketId: String) : WebSocketListener() {

        private fun isCurrent(webSocket: WebSocket) = synchronized(sockets) { sockets[socketId] === webSocket }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent(webSocket)) return
            val header = JSONObject()
            response.headers().names().forEach { header.put(it, response.header(it)) }
            notify(socketId, "open") { put("header", header) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isCurrent(webSocket)) notify(socketId, "message") { put("data", text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (isCurrent(webSocket)) {
                notify(socketId, "message") { put("data", bytes.base64()).put("isBase64", true) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close frame so that the socket reaches onClosed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (isCurrent(webSocket)) onSocketClosed(socketId, SocketCloseEvent(code, reason))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FinAppTrace.e(TAG, "socket $socketId failure: $t")
            if (synchronized(sockets) { sockets.remove(socketId, webSocket) }) {
                notify(socketId, "error") { put("errMsg", t.message.orEmpty()) }
            }
        }
    }

    companion object {
        private const val TAG = "SocketManager"
    }
}
