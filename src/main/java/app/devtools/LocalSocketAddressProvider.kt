package app.devtools

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * Lets OkHttp reach the abstract local sockets of this device (the WebView's devtools socket and
 * the like) through URLs whose host is the socket's name: the name resolves to a placeholder
 * address that keeps it, and the sockets made here connect to that name.
 */
internal class LocalSocketAddressProvider : SocketFactory(), Dns {

    /**
     * "http://<host>/<segments…>", leaving out the null segments.
     */
    fun buildUrl(host: String, segment: String, segment2: String?, segment3: String?): String =
        listOfNotNull(segment, segment2, segment3).joinToString("/", "http://$host/")

    override fun lookup(hostname: String): List<InetAddress> =
        listOf(InetAddress.getByAddress(hostname, ByteArray(4)))

    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket =
        createSocket(lookup(host)[0], port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address, port)

    /**
     * A Socket over a LocalSocket in the abstract namespace, named by the host of the address it
     * is connected to.
     */
    private class LocalSocketAdapter : Socket() {

        private val socket = LocalSocket()

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            socket.connect(LocalSocketAddress((endpoint as InetSocketAddress).hostName))
        }

        override fun getInputStream(): InputStream = socket.inputStream

        override fun getOutputStream(): OutputStream = socket.outputStream

        override fun setSoTimeout(timeout: Int) {
            socket.soTimeout = timeout
        }

        override fun getSoTimeout(): Int = socket.soTimeout

        override fun isConnected(): Boolean = socket.isConnected

        override fun isClosed(): Boolean = socket.isClosed

        override fun isInputShutdown(): Boolean = socket.isInputShutdown

        override fun isOutputShutdown(): Boolean = socket.isOutputShutdown

        override fun shutdownInput() = socket.shutdownInput()

        override fun shutdownOutput() = socket.shutdownOutput()

        override fun close() = socket.close()
    }
}
