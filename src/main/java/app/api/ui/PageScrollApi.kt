/*
 * Scrolls the activity's current page on request from applet script, passing the requested offset
 * through activity.dip first.
 */
package app.api.ui

import app.display.dip
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class PageScrollApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(API_PAGE_SCROLL_TO)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_PAGE_SCROLL_TO -> scrollPage(param, callback)
        }
    }

    private fun scrollPage(params: JSONObject, callback: ICallback) {
        // Only an empty object fails; when scrollTop or duration is missing, optInt gives 0, and a
        // missing scrollId gives an empty string.
        if (params.length() < 1) {
            callback.onFail()
            return
        }
        val top = activity.dip(params.optInt("scrollTop"))
        val duration = params.optInt("duration")
        val scrollId = params.optString("scrollId")
        // With no current page nothing scrolls, yet success is still reported.
        activity.currentPage?.scrollPageTo(top, duration, scrollId)
        callback.onSuccess(null)
    }

    companion object {
        const val API_PAGE_SCROLL_TO = "pageScrollTo"
    }
}
