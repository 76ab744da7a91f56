/*
 * Registers only the authorize event and answers it with onSuccess(null) without reading the
 * parameters, so every authorize call succeeds. Other event names get no callback at all.
 */
package app.api

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AuthorizeApi(mActivity: Activity) : BaseApi(mActivity) {

    companion object {
        private const val EVENT_AUTHORIZE = "authorize"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_AUTHORIZE -> authorize(param, callback)
            else -> {}
        }
    }

    override fun apis(): Array<String> = arrayOf(EVENT_AUTHORIZE)

    private fun authorize(param: JSONObject, callback: ICallback) {
        callback.onSuccess(null)
    }
}
