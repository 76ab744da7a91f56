/*
 * Exposes four TCP socket calls to applets and forwards each to a TcpSocketManager keyed by the
 * socketId parameter. The manager is created on the first invoke and released in onDestroy only if
 * it exists. Each handler reads its own parameters, calls the manager, and turns its result into
 * the callback: null means success, any other value is passed to fail as the error text.
 */
package app.tcpsocket

import android.util.Base64

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class TcpSocketModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        const val TYPE_CREATE_TCPSOCKET = "createTCPSocket"
        const val TYPE_CONNECT_TCPSOCKET = "connectTCPSocket"
        const val TYPE_SEND_TCPMESSAGE = "sendTCPMessage"
        const val TYPE_CLOSE_TCPSOCKET = "closeTCPSocket"

        private const val TAG = "TCPSocketModule"
    }

    private lateinit var tcpSocketManager: TcpSocketManager

    /**
     * The names returned here are the same constants invoke dispatches on; an event outside them
     * matches no branch and no callback is made.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            TYPE_CREATE_TCPSOCKET, TYPE_CONNECT_TCPSOCKET,
            TYPE_SEND_TCPMESSAGE, TYPE_CLOSE_TCPSOCKET
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")
        // Creating the manager lazily needs the activity passed at construction; onDestroy checks
        // isInitialized because touching an uninitialized lateinit would throw.
        if (!this::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(activity)
        }
        // optString yields an empty string when socketId is absent, and that value is passed on to
        // the manager unchanged.
        val socketId = param.optString("socketId")
        when (event) {
            TYPE_CREATE_TCPSOCKET -> createSocket(socketId, callback)
            TYPE_CONNECT_TCPSOCKET -> connectSocket(socketId, param, callback)
            TYPE_SEND_TCPMESSAGE -> sendMessage(socketId, param, callback)
            TYPE_CLOSE_TCPSOCKET -> closeSocket(socketId, param, callback)
        }
    }

    override fun onDestroy() {
        if (this::tcpSocketManager.isInitialized) {
            tcpSocketManager.release()
        }
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        val errMsg = tcpSocketManager.createSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val errMsg = tcpSocketManager.closeSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // An absent or non-numeric port becomes -1 and an absent address becomes an empty string;
        // the manager decides whether those are errors.
        val port = param.optInt("port", -1)
        val errMsg = tcpSocketManager.connectSocket(socketId, address, port)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // Checked first so an absent or JSON-null message fails with its own error instead of
        // being decoded.
        if (param.isNull("message")) {
            callback.fail("message is null")
            return
        }
        val message = param.optString("message")
        val data = try {
            // Decodes the Base64 text to raw bytes, e.g. "AQID" becomes bytes 1, 2, 3; malformed
            // input throws IllegalArgumentException, which is caught and reported, so nothing is
            // sent.
            Base64.decode(message, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            callback.fail("message is not valid Base64")
            return
        }
        val errMsg = tcpSocketManager.sendMessage(socketId, data)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            callback.fail(errMsg)
        }
    }
}
