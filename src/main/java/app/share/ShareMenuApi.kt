/*
 * Handles two applet API events that show or hide the current page's forward menu. Each reads an
 * optional menus array and keeps only the shareAppMessage and shareTimeline entries. It then
 * reports success through the callback, whether or not a page is current.
 */
package app.share

import app.display.JsonUtils
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class ShareMenuApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Lists the event names this API answers; invoke dispatches on the same strings.
     */
    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> showShareMenu(param, callback)
            "hideShareMenu" -> hideShareMenu(param, callback)
        }
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Defaults to shareAppMessage when the param is empty or has no non-empty menus array. A
        // given array replaces the default, so an array holding only unknown names leaves the list
        // empty and showForwardMenu is not called.
        val menus = mutableListOf("shareAppMessage")
        if (!JsonUtils.isEmpty(param)) {
            val jsonArray = param.optJSONArray("menus")
            if (jsonArray != null && jsonArray.length() > 0) {
                menus.clear()
                for (i in 0 until jsonArray.length()) {
                    when (val menu = jsonArray.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> menus.add(menu)
                        else -> Unit
                    }
                }
            }
        }

        if (menus.contains("shareAppMessage") || menus.contains("shareTimeline")) {
            activity.currentPage?.showForwardMenu()
        }

        callback.onSuccess(null)
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // Defaults to both entries; if filtering leaves no known name, the check below restores
        // both.
        val menus = mutableListOf("shareAppMessage", "shareTimeline")
        if (!JsonUtils.isEmpty(param)) {
            val jsonArray = param.optJSONArray("menus")
            if (jsonArray != null && jsonArray.length() > 0) {
                menus.clear()
                for (i in 0 until jsonArray.length()) {
                    when (val menu = jsonArray.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> menus.add(menu)
                        else -> Unit
                    }
                }
            }
        }

        // No known menu given: hide both
        if (!menus.contains("shareAppMessage") && !menus.contains("shareTimeline")) {
            menus.add("shareAppMessage")
            menus.add("shareTimeline")
        }

        // The forward menu is hidden only when shareAppMessage is in the list, so a list of just
        // shareTimeline changes nothing on the page.
        if (menus.contains("shareAppMessage")) {
            activity.currentPage?.hideForwardMenu()
        }

        callback.onSuccess(null)
    }
}
