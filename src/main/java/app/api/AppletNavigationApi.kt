/*
 * Maps four navigation events from the applet runtime onto one NavigateHandler and passes activity
 * results to that same handler, so a navigation started through invoke can be finished in
 * onActivityResult.
 */
package app.api

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AppletNavigationApi(activity: FinAppHomeActivity, apiListener: ApiListener) :
    BaseApi(activity) {

    /**
     * Lazy, so the handler is built on the first event or activity result rather than when this
     * API object is created.
     */
    private val appletNavigateModuleHandler by lazy {
        NavigateHandler(activity, apiListener)
    }

    override fun apis(): Array<String> = arrayOf(
        "navigateToMiniProgram",
        "navigateBackMiniProgram",
        "goToMiniProgram",
        "exitMiniProgram"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Event names and handler methods do not line up one to one: navigateToMiniProgram calls
        // navigateToApp and goToMiniProgram calls navigateToMiniProgram; any other event falls
        // through and its callback is never called.
        when (event) {
            "navigateToMiniProgram" -> appletNavigateModuleHandler.navigateToApp(param, callback)
            "goToMiniProgram" -> appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            "navigateBackMiniProgram" -> appletNavigateModuleHandler.navigateBack(param, callback)
            "exitMiniProgram" -> appletNavigateModuleHandler.close(callback)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent,
        callback: ICallback
    ) {
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

}
