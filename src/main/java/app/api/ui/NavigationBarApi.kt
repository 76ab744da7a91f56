package app.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/** The navigation bar of the current page: its title and colours. */
class NavigationBarApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("setNavigationBarTitle", "setNavigationBarColor")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val page = activity.currentPage ?: return callback.onFail()
        when (event) {
            "setNavigationBarTitle" -> page.setNavigationBarTitle(param.optString("title"))
            "setNavigationBarColor" -> {
                val animation = param.optJSONObject("animation") ?: JSONObject()
                page.animateNavigationBar(param.optString("frontColor"), param.optString("backgroundColor"),
                    animation.optInt("duration"), animation.optString("timingFunc"))
            }
        }
        callback.onSuccess(null)
    }
}
