// Stand-in for the network inspector of the vendor's remote-debugging tooling, which no registry
// serves: it listens on the local socket ServerConfig.get("_ide_remote") and serves only a
// WebSocket at /inspector. It inspects no domain, so every CDP command gets the CDP
// "method not found" error.
package console

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import com.syvonix.xlog.FLog
import config.ServerConfig
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import okio.Okio
import org.json.JSONObject
import java.util.Random
import kotlin.concurrent.thread

object ConsoleInstaller {

    fun install(context: Context) {
        val server = LocalServerSocket(ServerConfig.get("_ide_remote"))
        thread(isDaemon = true, name = "inspector") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) {
                    try {
                        serve(socket)
                    } catch (e: Exception) {
                        FLog.e("ConsoleInstaller", "inspector closed: $e")
                        socket.close()
                    }
                }
            }
        }
    }

    private fun serve(socket: LocalSocket) {
        val source = Okio.buffer(Okio.source(socket.inputStream))
        val sink = Okio.buffer(Okio.sink(socket.outputStream))
        val path = source.readUtf8LineStrict().split(" ").getOrNull(1)
        var key: String? = null
        while (true) {
            val line = source.readUtf8LineStrict()
            if (line.isEmpty()) break
            if (line.startsWith("Sec-WebSocket-Key:", true)) key = line.substringAfter(':').trim()
        }
        if (path != "/inspector" || key == null) {
            sink.writeUtf8("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").flush()
            socket.close()
            return
        }
        val accept = ByteString.encodeUtf8(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64()
        sink.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").flush()
        val webSocket = RealWebSocket(Request.Builder().url("http://localhost/inspector").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val command = JSONObject(text)
                    val error = JSONObject().put("code", -32601)
                        .put("message", "'${command.optString("method")}' wasn't found")
                    webSocket.send(JSONObject().put("id", command.opt("id")).put("error", error).toString())
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }
            }, Random(), 0)
        webSocket.initReaderAndWriter("inspector", object : RealWebSocket.Streams(false, source, sink) {
            override fun close() = socket.close()
        })
        try {
            webSocket.loopReader()
        } catch (e: Exception) {
            webSocket.failWebSocket(e, null)
        }
    }
}
