package app.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/** Starts and stops the pull-down refresh of the current page. */
class PullDownRefreshApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("startPullDownRefresh", "stopPullDownRefresh")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val page = activity.currentPage ?: return callback.onFail()
        val done = when (event) {
            "startPullDownRefresh" -> page.startPullRefresh()
            else -> page.stopPullRefreshByNativePageId(page.webViewId)
        }
        if (done) callback.onSuccess(null) else callback.onFail()
    }
}
