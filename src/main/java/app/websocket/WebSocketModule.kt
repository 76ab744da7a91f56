/*
 * Exposes three socket calls to the applet runtime and routes each one to a SocketManager that is
 * created on the first invoke and released on destroy. createSocketTask checks the URL scheme and
 * the domain rules, replaces an out-of-range timeout with the default, and then opens the socket.
 * sendSocketMessage sends text or Base64-decoded bytes. closeSocket validates the close code,
 * closes the socket and raises the close event itself. In each call a socketId taken from params
 * picks the connection, and the manager signals failure by returning a non-null message.
 */
package app.websocket

import android.util.Base64
import app.display.isWebSocketUrl
import app.display.toList
import okio.ByteString
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * WebSocket 相关 API：创建连接（可自定义请求头部、协议、超时时间）、发送消息、关闭连接。
 */
class WebSocketModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private val appContext = activity.appContext

    override fun apis(): Array<String> {
        return arrayOf(
            "createSocketTask",
            "closeSocket",
            "sendSocketMessage"
        )
    }

    override fun onDestroy() {
        // The manager only exists after a first invoke, so this check avoids reading an unset
        // lateinit property.
        if (::socketManager.isInitialized) {
            socketManager.release()
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")

        // Creating the manager here lets every handler below assume socketManager is set.
        if (!::socketManager.isInitialized) {
            socketManager = SocketManager(activity)
        }

        // An event outside these three names falls through without calling the callback.
        when (event) {
            "createSocketTask" -> createSocketTask(param, callback)
            "sendSocketMessage" -> sendSocketMessage(param, callback)
            "closeSocket" -> closeSocket(param, callback)
        }
    }

    /**
     * createSocketTask 参数：
     * 类型	必填	说明
     * url	string	是	服务器接口地址
     * header	Object	否	HTTP Header
     * protocols	StringArray	否	子协议数组
     * timeout	Number	否	超时时间，单位为毫秒，不在有效范围内时使用 60000
     */
    private fun createSocketTask(params: JSONObject, callback: ICallback) {
        // The context is cast to FinAppContextInner to reach its domain checker; a null checker
        // fails the call, with no message, before the URL is looked at.
        val domainChecker = (appContext as FinAppContextInner).getDomainChecker() ?: run {
            callback.onFail()
            return
        }
        val url = params.optString("url")
        if (!url.isWebSocketUrl()) {
            illegalDomain(callback, url)
            return
        }
        val domainResult = domainChecker.checkSocketUrl(url)
        if (!domainResult.isLegal()) {
            illegalDomain(callback, "createSocketTask", domainResult)
            return
        }

        val socketId = params.optString("socketId")
        val header = params.optJSONObject("header")
        val protocols = params.optJSONArray("protocols")
        // optLong gives 0 when timeout is absent, which is below MIN_TIMEOUT. So 0 or 90000 become
        // 60000, while any value from 1 to 60000 is kept.
        var timeout = params.optLong("timeout")
        if (timeout < MIN_TIMEOUT || timeout > MAX_TIMEOUT) {
            timeout = this.timeoutMillis
        }

        try {
            // A null result means the task was created. An exception from the manager becomes a
            // fail carrying its message, or an empty one if it has none.
            val errorMessage = socketManager.createSocketTask(socketId, url, header, protocols.toList(), timeout)
            if (errorMessage == null) {
                callback.onSuccess(null)
            } else {
                fail(callback, errorMessage)
            }
        } catch (e: Exception) {
            fail(callback, e.message ?: "")
        }
    }

    /**
     * sendSocketMessage 参数：
     * 类型	        默认值	必填	说明
     * data	string		是	需要发送的内容
     * isBase64	bool   	false	否	是否是 Base64
     */
    private fun sendSocketMessage(params: JSONObject, callback: ICallback) {
        val socketId = params.optString("socketId")
        val data = params.optString("data")
        // isBase64 is false when absent. When it is true, data is decoded with Base64.DEFAULT and
        // the whole byte array is sent as a ByteString; otherwise data is sent as text.
        val errorMessage = if (params.optBoolean("isBase64")) {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            socketManager.sendByteString(socketId, ByteString.of(bytes, 0, bytes.size))
        } else {
            socketManager.sendText(socketId, data)
        }
        if (errorMessage == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errorMessage)
        }
    }

    /**
     * closeSocket 参数：
     *
     * 类型	默认值	必填	说明
     * code	Number	1000	否	一个数字值表示关闭连接的状态号，表示连接被关闭的原因
     * reason	String		否	一个可读的字符串，表示连接被关闭的原因
     *
     * 错误码说明：
     *
     * 如果 code 未指定，默认按 1000 正常关闭处理
     *
     * code 必须是 1000 或 3000 到 4999 之间，否则将在 fail 中返回错误
     */
    private fun closeSocket(params: JSONObject, callback: ICallback) {
        val socketId = params.optString("socketId")
        // code defaults to 1000. For example, 1000 and 3500 pass, while 1001 or 5000 fail before
        // the manager is asked to close.
        val code = params.optInt("code", 1000)
        if (code != 1000 && (3000 > code || 4999 < code)) {
            fail(callback, "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999")
            return
        }
        val reason = params.optString("reason")
        val errorMessage = socketManager.closeSocket(socketId, code, reason)
        if (errorMessage == null) {
            // The close event is dispatched right after the manager accepts the close, using the
            // code and reason the caller asked for.
            socketManager.onSocketClosed(socketId, SocketCloseEvent(code, reason))
            callback.onSuccess(null)
        } else {
            fail(callback, errorMessage)
        }
    }

    /**
     * Default used when the requested timeout falls outside MIN_TIMEOUT to MAX_TIMEOUT.
     */
    private val timeoutMillis: Long = 60000L

    private lateinit var socketManager: SocketManager

    companion object {
        private const val TAG = "WebSocketModule"
        private const val MIN_TIMEOUT: Long = 1
        private const val MAX_TIMEOUT: Long = 60000
    }
}
