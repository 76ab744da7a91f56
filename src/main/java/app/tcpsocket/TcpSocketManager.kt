package app.tcpsocket

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The applet's TCP sockets by socketId. Connecting and writing run off the main thread, in call
 * order per socket; connect, message (Base64), error and close go to the service JS as
 * "onTCPSocketStateChange" {socketId, state, ...}.
 */
class TcpSocketManager(private val activity: FinAppHomeActivity) {

    private class Connection(val socket: Socket = Socket()) {
        val io: ExecutorService = Executors.newSingleThreadExecutor()

        fun close() {
            io.shutdown()
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }

    private val sockets = ConcurrentHashMap<String, Connection>()

    fun createSocket(socketId: String): String? {
        if (sockets.putIfAbsent(socketId, Connection()) != null) {
            return "createTCPSocket:fail socket $socketId already exists"
        }
        return null
    }

    fun connectSocket(socketId: String, address: String, port: Int): String? {
        val conn = sockets[socketId] ?: return "connectTCPSocket:fail socket $socketId not found"
        if (port !in 0..65535) {
            return "connectTCPSocket:fail invalid port $port"
        }
        conn.io.execute {
            try {
                conn.socket.connect(InetSocketAddress(address, port))
            } catch (e: IOException) {
                onError(socketId, conn, e)
                return@execute
            }
            notify(socketId, "connect")
            thread(name = "$TAG-$socketId") { read(socketId, conn) }
        }
        return null
    }

    private fun read(socketId: String, conn: Connection) {
        val buffer = ByteArray(8192)
        try {
            val input = conn.socket.getInputStream()
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                val message = Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)
                notify(socketId, "message") { put("message", message) }
            }
        } catch (e: IOException) {
            onError(socketId, conn, e)
            return
        }
        // The peer closed its side.
        if (sockets.remove(socketId, conn)) {
            conn.close()
            notify(socketId, "close")
        }
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val conn = sockets[socketId] ?: return "sendTCPMessage:fail socket $socketId not found"
        conn.io.execute {
            try {
                conn.socket.getOutputStream().apply { write(data); flush() }
            } catch (e: IOException) {
                onError(socketId, conn, e)
            }
        }
        return null
    }

    fun closeSocket(socketId: String): String? {
        val conn = sockets.remove(socketId) ?: return "closeTCPSocket:fail socket $socketId not found"
        conn.close()
        notify(socketId, "close")
        return null
    }

    /** A failure on a socket still in use reports the error, then closes it. */
    private fun onError(socketId: String, conn: Connection, e: IOException) {
        FinAppTrace.e(TAG, "socket $socketId: $e")
        if (sockets.remove(socketId, conn)) {
            conn.close()
            notify(socketId, "error") { put("errMsg", e.message.orEmpty()) }
            notify(socketId, "close")
        }
    }

    fun release() {
        // Forgotten first, so that the errors the close brings are not reported.
        val all = sockets.values.toList()
        sockets.clear()
        all.forEach { it.close() }
    }

    private fun notify(socketId: String, state: String, fill: JSONObject.() -> Unit = {}) {
        val json = JSONObject().put("socketId", socketId).put("state", state).apply(fill).toString()
        activity.runOnUiThread { activity.subscribeHandler("onTCPSocketStateChange", json, 0, null) }
    }

    companion object {
        private const val TAG = "TcpSocketManager"
    }
}
