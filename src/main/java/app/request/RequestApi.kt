/*
 * Handles the "request" event by delegating to a lazily created RequestModuleHandler, optionally
 * forcing the request over cellular data, and exposes abort by task id and cancel-all on destroy.
 */
package app.request

import android.content.Context
import app.util.NetworkUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import org.json.JSONObject

internal class RequestApi(context: Context, appContext: FinAppContext) : BaseApi(context) {

    /**
     * Created on first access; onDestroy also triggers creation if no request was ever made.
     */
    private val requestModuleHandler by lazy {
        RequestModuleHandler(context, appContext)
    }

    fun abort(taskId: String) {
        requestModuleHandler.cancelTask(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf("request")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                // Three cellular cases: already on mobile, the request goes out with a null socket
                // factory; mobile data switched off fails at once; otherwise a cellular network is
                // requested and its socket factory used, failing if none is granted.
                val forceNetwork = param.optBoolean("forceCellularNetwork", false)
                if (forceNetwork) {
                    if (NetworkUtil.isMobileConnected(context)) {
                        requestModuleHandler.request(event, param, callback, null)
                    } else if (!NetworkUtil.isMobileDataEnabled(context)) {
                        callback.forceCellularNetworkError()
                    } else {
                        NetworkUtil.requestNetwork(context) { network ->
                            if (network == null) {
                                callback.forceCellularNetworkError()
                                return@requestNetwork
                            }
                            requestModuleHandler.request(event, param, callback, network.socketFactory)
                        }
                    }
                } else {
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            else -> {
                callback.onFail()
            }
        }
    }

    override fun onDestroy() {
        requestModuleHandler.cancelAll()
    }

    companion object {
    }

}
