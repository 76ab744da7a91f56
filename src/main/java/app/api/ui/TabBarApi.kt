/*
 * Handles the native tab bar calls an applet can make: apis() lists eight event names, and invoke
 * routes each one to a private helper. Before routing, invoke reads the current page and fails
 * every event with "custom TabBar" when that page's app config marks the tab bar as custom. Badge
 * text goes through the container, while red dots, visibility, style and items go through the
 * current page. Index-based events share invokeWithIndex, which checks "index" before running the
 * action and replying.
 */
package app.api.ui

import app.page.AppletPageView
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class TabBarApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object;

    override fun apis(): Array<String> {
        return arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The page is null when there is no page manager or no current page; the custom check then
        // passes, and the page-based helpers below become no-ops that still report success.
        val page = activity.finAppletContainer.pageManager?.getCurrentPage()
        // 如果是自定义TabBar，则不执行原生TabBar的操作
        if (page?.getAppConfig()?.isCustomTabBar == true) {
            callback.onFail(JSONObject().put("errMsg", "custom TabBar"))
            return
        }
        // An event outside these eight matches no branch, so invoke returns without calling the
        // callback.
        when (event) {
            "setTabBarBadge" -> {
                setTabBarBadge(param, callback)
            }
            "removeTabBarBadge" -> {
                removeTabBarBadge(param, callback)
            }
            "showTabBarRedDot" -> {
                showOrHideTabBarRedDot(page, param, callback, true)
            }
            "hideTabBarRedDot" -> {
                showOrHideTabBarRedDot(page, param, callback, false)
            }
            "showTabBar" -> {
                showOrHideTabBar(page, param, callback, true)
            }
            "hideTabBar" -> {
                showOrHideTabBar(page, param, callback, false)
            }
            "setTabBarStyle" -> {
                setTabBarStyle(page, param, callback)
            }
            "setTabBarItem" -> {
                setTabBarItem(page, param, callback)
            }
        }
    }

    /**
     * The tab's red dot is shown by making its badge visible on the page, so a missing or negative
     * index fails before the page is touched.
     */
    private fun showOrHideTabBarRedDot(page: AppletPageView?, param: JSONObject, callback: ICallback, show: Boolean) {
        invokeWithIndex(param, callback) {
            page?.setTabBarBadgeVisible(it, show)
        }
    }

    /**
     * No index is checked here, and "animation" is read as false when it is absent.
     */
    private fun showOrHideTabBar(page: AppletPageView?, param: JSONObject, callback: ICallback, show: Boolean) {
        page?.setTabBarVisible(show, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

    /**
     * "text" is read as "" when absent, so a call without text sets an empty badge instead of
     * failing.
     */
    private fun setTabBarBadge(param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) {
            val text = param.optString("text")
            activity.finAppletContainer.setTabBarBadgeText(it, text)
        }
    }

    /**
     * The badge is removed by passing null text to the same container method that setTabBarBadge
     * uses.
     */
    private fun removeTabBarBadge(param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) {
            activity.finAppletContainer.setTabBarBadgeText(it, null)
        }
    }

    /**
     * {"index": 2} runs invoke(2) and then onSuccess(null), while {"index": -1} or {} calls
     * onFail() without running it. onSuccess comes only after invoke returns, so an exception
     * inside the action skips the callback. getInt throws JSONException when "index" is present
     * but can't be read as an int.
     */
    private fun invokeWithIndex(param: JSONObject, callback: ICallback, invoke: (index: Int) -> Unit) {
        if (param.has("index")) {
            val index = param.getInt("index")
            if (index < 0) {
                callback.onFail()
            } else {
                invoke(index)
                callback.onSuccess(null)
            }
        } else {
            callback.onFail()
        }
    }

    /**
     * Each of the four style values is read as "" when missing, and all four go to the page
     * unchecked in a single message.
     */
    private fun setTabBarStyle(page: AppletPageView?, param: JSONObject, callback: ICallback) {
        val color = param.optString("color")
        val selectedColor = param.optString("selectedColor")
        val backgroundColor = param.optString("backgroundColor")
        val borderStyle = param.optString("borderStyle")
        page?.sendTabBarMessage(color, selectedColor, backgroundColor, borderStyle)
        callback.onSuccess(null)
    }

    /**
     * Only text keeps "absent" apart from "empty", so an item update that omits the icons still
     * passes "" for both paths.
     */
    private fun setTabBarItem(page: AppletPageView?, param: JSONObject, callback: ICallback) {
        invokeWithIndex(param, callback) {
            // Null when "text" is absent, so setTabBarItem can tell "not given" apart from an
            // empty string; the icon paths fall back to "".
            val text = if (param.has("text")) param.optString("text") else null
            val iconPath = param.optString("iconPath")
            val selectedIconPath = param.optString("selectedIconPath")
            page?.setTabBarItem(it, text, iconPath, selectedIconPath)
        }
    }

}
