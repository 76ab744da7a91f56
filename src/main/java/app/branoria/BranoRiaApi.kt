/*
 * Exposes one applet API event, initBranoRia, which initializes the container's BranoRia component
 * only when CanvasPaint reports it enabled for this activity, and answers through the callback
 * with success or failure.
 */
package app.branoria

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import debug.console.CanvasPaint
import org.json.JSONObject

class BranoRiaApi(private val activity: FinAppHomeActivity) :
    BaseApi(activity) {

    companion object {
        const val API_INIT_BRANORIA = "initBranoRia"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_INIT_BRANORIA
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than initBranoRia get no callback at all.
        when (event) {
            API_INIT_BRANORIA -> {
                if (CanvasPaint.Companion.isBranoRiaEnabled(activity)) {
                    activity.finAppletContainer.getBranoRia().initBranoRia()
                    // Success passes no result payload, so callers learn only that initialization
                    // ran.
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
